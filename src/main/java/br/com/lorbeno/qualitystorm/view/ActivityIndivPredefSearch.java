/*
 * Lets the user pick a predefined individualizador value for the Linha received in the intent and
 * returns it as the activity result. A LiveDataFragment shows a paged list fed by
 * IndivPredefViewModel; its callbacks read the current linha and mSearchTerm each time the model
 * is prepared. The toolbar search icon swaps in a search toolbar with a SearchView; submitting
 * reloads the list with the term, and closing clears it. Clicking an item sets RESULT_OK with the
 * item's text and finishes; leaving any other way returns RESULT_CANCELED.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedListAdapter;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef.IndivPredefPagedAdapter;
import br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef.IndivPredefViewModel;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.view.fragments.LiveDataFragment;

@SyncDisabled
public class ActivityIndivPredefSearch extends AppCompatActivity implements SimpleViewHolder.ViewItemClickListener {
	/**
	 * EXTRA_LINHA is read from the starting intent; EXTRA_INDIV carries the chosen value back to
	 * the caller.
	 */
	public static final String EXTRA_LINHA = "linha";
	public static final String EXTRA_INDIV = "individualizador";
	public static final String EXTRA_ROW = "registro";

	/**
	 * Selects both the menu that onCreateOptionsMenu inflates and which toolbar acts as the action
	 * bar.
	 */
	private boolean isSearch = false;

	private Toolbar mToolbar;
	private Toolbar mSearchToolbar;
	private Linha linha;

	private LiveDataFragment searchFragment;
	/**
	 * Passed to model.prepare on every bind or reset; reset to "" when the search view closes.
	 */
	private String mSearchTerm = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listadinamica_query);
		// The fragment transaction commits asynchronously, so its callbacks run after parseIntent
		// below has set linha.
		initComponents();
		prepareActionBar(mToolbar);
		AndroidUtils.systemBarLolipop(this);
		parseIntent(getIntent());
		// Default result, so back or up without choosing an item reports a cancel.
		setResult(Activity.RESULT_CANCELED);
	}


	public void parseIntent(Intent intent) {
		// Without the extra, linha stays null and the title is left unchanged.
		if (intent.hasExtra(EXTRA_LINHA)) {
			this.linha = (Linha) intent.getSerializableExtra(EXTRA_LINHA);
			updateTitle();
		}
	}

	private void initComponents() {
		mToolbar = findViewById(R.id.toolbar_viewpager);
		mSearchToolbar = findViewById(R.id.toolbar_search);

		IndivPredefPagedAdapter adapter = new IndivPredefPagedAdapter(this);
		IndivPredefViewModel model = ViewModelProviders.of(this).get(IndivPredefViewModel.class);


		// createAdapter supplies the paged adapter, bindAdapterAndViewModel prepares the model and
		// streams pages into submitList, and reset prepares with the new term, then invalidates
		// the live data source so the factory builds a fresh one.
		Fragment fragment = new LiveDataFragment(new LiveDataFragment.SetupLiveData() {
			@Override
			public PagedListAdapter createAdapter() {
				return adapter;
			}

			@Override
			public void bindAdapterAndViewModel() {
				model.prepare(linha, mSearchTerm);
				model.getLiveDataPagedList().observe(ActivityIndivPredefSearch.this, adapter::submitList);
			}

			@Override
			public void reset() {
				model.prepare(linha, mSearchTerm);
				// Takes the data source currently held by the factory's LiveData, so it expects a
				// list to have been loaded already.
				PageKeyedDataSource dataSource = (PageKeyedDataSource) model.getDataSourceFactory().getLiveData().getValue();
				dataSource.invalidate();
			}
		});

		this.searchFragment = (LiveDataFragment) fragment;
		setFragment(fragment);
	}

	private void prepareActionBar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate((isSearch) ? R.menu.menu_searchview : R.menu.menu_search, menu);
		//comportamento do SearchView
		if (isSearch) {
			MenuItem searchItem = menu.findItem(R.id.menuitem_search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setIconified(false);
			searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_listadinamica_query_toolbar_search)));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// The term is stored here as well, because reset() reads mSearchTerm when it
					// re-prepares the model.
					mSearchTerm = query;
					searchFragment.setSearchTerm(query);
					searchFragment.reset();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing unhandled; the list only reloads on submit.
					return false;
				}
			});
			// Reloads the unfiltered list and restores the normal toolbar; returning true consumes
			// the close event.
			searchView.setOnCloseListener(() -> {
				mSearchTerm = "";
				searchFragment.reset();
				closeSearch();
				//fecha SearchView, recarrega Lista
				return true;
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void closeSearch() {
		// Guarded so a second close, when search is already off, changes nothing.
		if (isSearch) {
			isSearch = false;
			prepareActionBar(mToolbar);
			mSearchToolbar.setVisibility(View.GONE);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menuitem_search:
				// Invalidating the menu re-runs onCreateOptionsMenu, which now inflates and
				// configures the SearchView.
				isSearch = true;
				mSearchToolbar.setVisibility(View.VISIBLE);
				prepareActionBar(mSearchToolbar);
				supportInvalidateOptionsMenu();
				return true;
			case android.R.id.home: //HomeUp
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		// The list fragment sits on the back stack, so super pops it; finish then closes the
		// activity in the same press.
		super.onBackPressed();
		finish();
	}

	private void setFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frame_content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onItemClick(View view, Object object, int position, int id) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_INDIV, object.toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void updateTitle() {
		// Dereferences linha, so it is only called after parseIntent has set it.
		String label = LabelHelper.getLabel(R.string.activity_search_indivpredef_title, linha.getId());
		setTitle(label);
	}
}
