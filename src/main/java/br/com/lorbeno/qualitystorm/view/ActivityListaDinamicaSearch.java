/*
 * Activity that shows the rows of one ListaDinamica record in a ListaDinamicaSearchFragment and
 * returns the row the user taps to the caller. The record id, optional user data and an optional
 * filter field, condition and value come from the launching intent and are passed on to the
 * fragment. Search text is typed into a toolbar SearchView, or comes from a popup that reports QR
 * code, OCR, voice or GPS results. That text is written into the fragment, which is then reset so
 * it reloads. Tapping a row finishes with RESULT_OK and the row, while back or up finishes with
 * RESULT_CANCELED.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.ListaDinamicaSearchFragment;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.HashMap;

@SyncDisabled
public class ActivityListaDinamicaSearch extends AppCompatActivity
		implements SimpleViewHolder.ViewItemClickListener<HashMap> {

	/**
	 * Intent key for the listing mode, whose value is EXTRA_EXECUTION_LISTING (0, the default) or
	 * EXTRA_SELECTION_LISTING (1).
	 */
	public static final String EXTRA_SELECTION_MODE = "selection.mode";

	public static final String EXTRA_LISTADINAMICA_ID = "listaDinamica.id";
	public static final String EXTRA_LISTADINAMICA_USERDATA = "listaDinamica.userData";
	public static final String EXTRA_LISTADINAMICA_FILTER_FIELD = "listaDinamica.filterField";
	public static final String EXTRA_LISTADINAMICA_FILTER_COND = "listaDinamica.filterCond";
	public static final String EXTRA_LISTADINAMICA_FILTER_VALUE = "listaDinamica.filterQuery";

	/**
	 * Key under which onItemClick returns the tapped row as a HashMap.
	 */
	public static final String EXTRA_LISTADINAMICA_RESULT_ROW = "listaDinamica.result.row";
	public static final String EXTRA_LISTADINAMICA_RESULT_LABELS = "listaDinamica.result.labels";
	/**
	 * These are values for EXTRA_SELECTION_MODE, not extra keys; the fragment receives true only
	 * for EXTRA_EXECUTION_LISTING.
	 */
	public static final int EXTRA_EXECUTION_LISTING = 0;
	public static final int EXTRA_SELECTION_LISTING = 1;

	private ListaDinamicaSearchFragment mListaDinamicaSearchFragment;
	/**
	 * Chooses which menu onCreateOptionsMenu inflates: menu_searchview with a live SearchView when
	 * true, menu_search with a search button when false.
	 */
	private boolean isSearch = false;
	private Menu mMenu;
	private Toolbar mToolbar, mSearchToolbar;
	private ListaDinamica mListaDinamica;
	private int mSelectionMode = EXTRA_EXECUTION_LISTING;
	private String filterField;
	private String filterCond;
	private String filterValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listadinamica_query);
		initComponent();
		prepareActionBar(mToolbar);
		AndroidUtils.systemBarLolipop(this);
		// The mode must be read before prepareFragment, because the fragment's constructor flag
		// depends on it; the later re-read in parseIntentExtra cannot change an already built
		// fragment.
		mSelectionMode = getIntent().getIntExtra(EXTRA_SELECTION_MODE,EXTRA_EXECUTION_LISTING);
		prepareFragment();
		updateTitle();
		// Must run after prepareFragment, since every branch pushes values into
		// mListaDinamicaSearchFragment.
		parseIntentExtra(getIntent());
		// Cancelled is the default, so any exit other than onItemClick reports no selection.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void parseIntentExtra(final Intent intent) {
		if(intent.hasExtra(EXTRA_SELECTION_MODE)) {
			mSelectionMode = intent.getIntExtra(EXTRA_SELECTION_MODE,EXTRA_EXECUTION_LISTING);
		}

		if(intent.hasExtra(EXTRA_LISTADINAMICA_ID)) {
			// If no record matches the id, the fragment is simply not given a list.
			mListaDinamica = ListaDinamica.findById(ListaDinamica.class,intent.getIntExtra(EXTRA_LISTADINAMICA_ID,0));
			if(mListaDinamica != null) {
				mListaDinamicaSearchFragment.setListaDinamica(mListaDinamica);
			}
		}

		if(intent.hasExtra(EXTRA_LISTADINAMICA_USERDATA)) {
			final Serializable userData = intent.getSerializableExtra(EXTRA_LISTADINAMICA_USERDATA);
			mListaDinamicaSearchFragment.setUserData(userData);
		}

		if(intent.hasExtra(EXTRA_LISTADINAMICA_FILTER_FIELD)) {
			filterField = intent.getStringExtra(EXTRA_LISTADINAMICA_FILTER_FIELD);
			mListaDinamicaSearchFragment.setFilterField(filterField);
		}

		if(intent.hasExtra(EXTRA_LISTADINAMICA_FILTER_COND)) {
			filterCond = intent.getStringExtra(EXTRA_LISTADINAMICA_FILTER_COND);
			mListaDinamicaSearchFragment.setFilterCond(filterCond);
		}

		if(intent.hasExtra(EXTRA_LISTADINAMICA_FILTER_VALUE)) {
			filterValue = intent.getStringExtra(EXTRA_LISTADINAMICA_FILTER_VALUE);
			mListaDinamicaSearchFragment.setFilterValue(filterValue);
		}
	}

	public void updateTitle(){
		setTitle(LabelHelper.getLabel(R.string.activity_listadinamica_query_title));
	}

	private void prepareFragment() {
		FragmentAdapter mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
		// The activity is passed in, and it implements ViewItemClickListener, whose onItemClick
		// produces the result.
		mListaDinamicaSearchFragment = new ListaDinamicaSearchFragment(this,mSelectionMode == EXTRA_EXECUTION_LISTING);
		mFragmentAdapter.addFragment(mListaDinamicaSearchFragment,getTitle().toString());
		final FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.replace(R.id.frame_content, mListaDinamicaSearchFragment);
		mFragmentTransaction.commit();
	}

	private void initComponent() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_viewpager);
		mSearchToolbar = (Toolbar) findViewById(R.id.toolbar_search);

		FloatingActionButton mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fb_tools);
		mFloatingActionButton.setOnClickListener(v -> showListaDinamicaPopupFragment());
	}

	private void prepareActionBar(Toolbar mToolbar) {
		setSupportActionBar(mToolbar);
		final ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		// Rebuilt on every supportInvalidateOptionsMenu call, so the inflated resource always
		// follows the current isSearch.
		getMenuInflater().inflate(isSearch ? R.menu.menu_searchview : R.menu.menu_search, mMenu);
		if(isSearch) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenu.findItem(R.id.menuitem_search));
			searchView.setIconified(false);
			searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_listadinamica_query_toolbar_search)));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// The query is set first and reset then reloads the fragment with it;
					// onQueryTextChange returns false, so nothing is searched until the user
					// submits.
					mListaDinamicaSearchFragment.setSearchQuery(query);
					mListaDinamicaSearchFragment.reset();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});

			// Closing the view clears the term, reloads the unfiltered list and switches back to
			// the normal toolbar.
			searchView.setOnCloseListener(() -> {
				mListaDinamicaSearchFragment.clearSearchTerm();
				mListaDinamicaSearchFragment.reset();
				closeMenuSearch();
				return true;
			});

		}
		prepareUserInputPopupMenu(mMenu);
		return super.onCreateOptionsMenu(mMenu);
	}

	/**
	 * The isSearch guard makes a second close do nothing instead of re-preparing the action bar
	 * and rebuilding the menu.
	 */
	private void closeMenuSearch() {
		if(isSearch) {
			isSearch = false;
			prepareActionBar(mToolbar);
			mSearchToolbar.setVisibility(View.GONE);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the search toolbar, makes it the action bar, and invalidates the menu so it is rebuilt
	 * with the SearchView.
	 */
	private void openMenuSearch() {
		isSearch = true;
		mSearchToolbar.setVisibility(View.VISIBLE);
		prepareActionBar(mSearchToolbar);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Empty queries are ignored; mMenu is null until the menu has been created once.
	 */
	private void setMenuSearchQuery(final String searchQuery) {
		if(TextUtils.isEmpty(searchQuery)) return;

		if(mMenu != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenu.findItem(R.id.menuitem_search));
			// Passing true submits the query, which runs onQueryTextSubmit and so searches the
			// fragment.
			searchView.setQuery(searchQuery, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.menuitem_search) {
			openMenuSearch();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onItemClick(View view, HashMap item, int position, int tipo) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_LISTADINAMICA_USERDATA,mListaDinamicaSearchFragment.getUserData());
		intent.putExtra(EXTRA_LISTADINAMICA_RESULT_ROW,item);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	private void prepareUserInputPopupMenu(Menu menu) {}

	private void showListaDinamicaPopupFragment() {
		// Search mode is opened first so the rebuilt menu holds the SearchView that the popup
		// results are written into.
		openMenuSearch();
		UserPopupFragment fragment = new UserPopupFragment();
		fragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
			@Override
			public void onFinishQrcodeScan(Object value) {
				// Results are trimmed, and a blank one leaves the current search untouched.
				final String searchQuery = value.toString().trim();
				if(!searchQuery.isEmpty()) {
					setMenuSearchQuery(searchQuery);
				}
			}

			@Override
			public void onFinishOcrScan(Object value,Uri capturedImage) {
				final String searchQuery = value.toString().trim();
				if(!searchQuery.isEmpty()) {
					setMenuSearchQuery(searchQuery);
				}
				//Exclui a imagem capturada.
				if(capturedImage != null) {
					// The captured image is deleted once OCR returns, even when no text was read.
					FileUtils.deleteUri(capturedImage);
				}
			}

			@Override
			public void onFinishVoice(Object value) {
				final String searchQuery = value.toString().trim();
				if(!searchQuery.isEmpty()) {
					setMenuSearchQuery(searchQuery);
				}
			}

			@Override
			public void onFinishGpsLocation(Object value) {
				// The GPS value is only null-checked, not trimmed; an empty string is still
				// dropped by setMenuSearchQuery.
				if(value != null) {
					setMenuSearchQuery(value.toString());
				}
			}

			@Override
			public void onVisibilityChange(boolean isVisible) {}
		});

		// The popup is shown as a dialog fragment tagged with this activity's class name.
		fragment.show(getSupportFragmentManager(), ActivityListaDinamicaSearch.class.getName());
	}

}
