/*
 * Base view holder for the input widget inside one test item row. A static factory picks a
 * concrete subclass and layout from the result type code, inflates it into the parent row's base
 * layout, and sets its read-only state. Each instance registers on the item's input validator, so
 * values the validator accepts are pushed back through setValue. Subclasses read and write the
 * widget value, refresh the lock and choose the toast text style. The base class runs a polling
 * timer that waits until input has been idle for the timeout, then parses the value, marks or
 * clears the error, refreshes the row and shows a status toast.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.ToastyHelper;

import es.dmoral.toasty.Toasty;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TesteItemViewHolderUserOption extends RecyclerView.ViewHolder {

  /**
   * Returned by getInputType for widgets that take no typed input, as the radio-button combo does.
   */
  public static final int NO_USER_INPUT_TYPE = -1;
  /**
   * Period of the checking timer; the first tick runs immediately after scheduling.
   */
  public static final int DELAY_FOR_CHECKING_MS = 1000;
  /**
   * Idle window measured from tsLastStart: with ticks near 0, 1000, 2000, 3000 and 4000 ms, the
   * tick at 3000 is not strictly greater, so the check normally runs at the 4000 ms tick.
   */
  public static final int TIMEOUT_FOR_CHECKING_MS = 3000;
  /**
   * Values returned by getToastyTextType. DEFAULT shows only the option name; WEB_TEST prefixes it
   * with a status label.
   */
  public static final int TOAST_TEXT_FROM_DEFAULT = 0;
  public static final int TOAST_TEXT_FROM_WEB_TEST = 1;
  /**
   * Always set to this in the constructor and returned by getInstance.
   */
  private TesteItemViewHolderUserOption instance;
  private Fragment parentFragment;
  /**
   * Null while no check is pending; startCheckingTimer creates a timer only when this is null, and
   * stopCheckingTimer sets it back to null.
   */
  private Timer tmrCheckingResult;
  private long tsLastStart;
  private TesteItemViewHolder viewHolder;
  private View view;
  /**
   * Makes sure the status toast appears at most once per resetCheckingTimer call.
   */
  private boolean wasToastyResultShown = false;

  /**
   * Chooses the subclass from the result type code: 5 Date, 8 Time, 3 Text, 4 Number, 6 LongText,
   * 7 Signature, 2 Select, 9 ListaDinamica; any other code falls to Combo. With no result type,
   * the empty layout is inflated using the row view's context instead of the fragment's.
   */
  public static TesteItemViewHolderUserOption createViewUserOption(Fragment fragment, TesteItemViewHolder viewHolder, TesteItem testeItem, boolean readonly) {
    View view;
    TesteItemViewHolderUserOption newViewHolderUserOption;

    TipoResultado tipoResultado = testeItem.tipoResultado();

    if (tipoResultado != null) {
      switch (testeItem.tipoResultado().getTipo()) {
        case 5:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_date, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionDate(fragment, viewHolder, view);
          break;
        case 8:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_time, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionTime(fragment, viewHolder, view);
          break;
        case 3:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_text, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionText(fragment, viewHolder, view);
          break;
        case 4:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_number, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionNumber(fragment, viewHolder, view);
          break;
        case 6:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_long_text, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionLongText(fragment, viewHolder, view);
          break;
        case 7:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_signature, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionSignature(fragment, viewHolder, view);
          break;
        case 2:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_spinner, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionSelect(fragment, viewHolder, view);
          break;
        case 9:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_lista_dinamica, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionListaDinamica(fragment, viewHolder, view);
          break;
        default:
          view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.row_item_testes_radio, viewHolder.mLayoutBase, false);
          newViewHolderUserOption = new TesteItemViewHolderUserOptionCombo(fragment, viewHolder, view);
          break;
      }
    } else {
      view = LayoutInflater.from(viewHolder.getView().getContext()).inflate(R.layout.row_item_testes_empty, viewHolder.mLayoutBase, false);
      newViewHolderUserOption = new TesteItemViewHolderUserOptionEmpty(fragment, viewHolder, view);
    }

    newViewHolderUserOption.viewHolder = viewHolder;

    // Formula items and items read externally are always read-only, whatever the caller passes.
    // Subclass constructors have already built their widgets by this point, so setReadonly can
    // reach them.
    newViewHolderUserOption.setReadonly(readonly || testeItem.isFormula() || testeItem.isLeituraExterna());

    return newViewHolderUserOption;
  }

  /**
   * Runs before the subclass constructor assigns its own fields. The listener only fires later, so
   * setValue is called once those fields exist.
   */
  public TesteItemViewHolderUserOption(Fragment fragment, TesteItemViewHolder viewHolder, View view) {
    super(view);

    this.viewHolder = viewHolder;
    this.view = view;
    this.instance = this;
    this.parentFragment = fragment;

    viewHolder.getTesteItem().getInputValidator().addResultadoTesteItemChangeListener(
            new TesteItemInputValidator.ResultadoTesteItemChangeListener() {
              @Override
              public void onChange(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Object value) {
                setValue(value);
              }

              @Override
              public void onException(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Exception e) {
                // Validator failures are only logged; the widget keeps its current value.
                QLog.e(TesteItemViewHolderUserOptionNumber.class, e);
              }
            }
    );
  }

  public TesteItemViewHolderUserOption getInstance() {
    return this.instance;
  }

  public abstract void setReadonly(boolean readonly);

  public abstract int getInputType();

  protected abstract void initComponents();

  protected abstract Object getValue();

  protected abstract void setValue(Object value);

  protected abstract void updateResultLock();

  /**
   * Posted to the view's queue so it can be called from the timer thread. It refreshes the lock
   * first, then the row border and counters.
   */
  protected void updateUI() {

    getView().post(() -> {
      updateResultLock();
      viewHolder.updateBorderStatus();
      viewHolder.updateCounters();
    });
  }

  protected abstract int getToastyTextType();

  /**
   * The reset comes first, so each call restarts the idle window. If a timer is already running,
   * only the reset has an effect, and the pending check moves further out.
   */
  protected void startCheckingTimer() {

    this.resetCheckingTimer();

    if (tmrCheckingResult == null) {
      tmrCheckingResult = new Timer();
      tmrCheckingResult.schedule(new TimerTask() {
        @Override
        public void run() {

          if ((System.currentTimeMillis() - tsLastStart) > TIMEOUT_FOR_CHECKING_MS) {

            // Read on the timer thread, not the UI thread.
            Object retorno = getValue();

            // A failed parse calls the setError hook and queues the failure toast. A successful
            // parse clears the error and writes the current value back through setValue.
            if (!viewHolder.getTesteItem().getInputValidator().parse(retorno)) {
              // Invalid value: mark the error and warn the user
              setError(getValue());
              view.post(() -> TesteItemViewHolderUserOption.this.showToastyParserFailureMessage());
            } else {
              // Valid value: clear the error
              clearError();
              // and set value
              setValue(getValue());
            }

            // Update UI on UI Thread
            getView().post(() -> {
              // showToastyMessage stops the timer, so each startCheckingTimer call leads to at
              // most one check. When the parse failed, the failure toast was queued ahead of this
              // block.
              try {
                updateUI();
                showToastyMessage();
              } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOption.class, e);
              }
            });
          }
        }
      }, 0, DELAY_FOR_CHECKING_MS);
    }
  }

  /**
   * The timer is cancelled and dropped because a cancelled java.util.Timer cannot be rescheduled;
   * the next start creates a new one.
   */
  protected void stopCheckingTimer() {
    if (tmrCheckingResult != null) {
      tmrCheckingResult.cancel();
      tmrCheckingResult.purge();
      tmrCheckingResult = null;
    }
  }

  /**
   * Clears the toast guard, so the next check can show its status toast again.
   */
  protected void resetCheckingTimer() {
    this.wasToastyResultShown = false;
    this.tsLastStart = System.currentTimeMillis();
  }

  public View getView() {
    return view;
  }

  public TesteItemViewHolder getTesteItemViewHolder() {
    return viewHolder;
  }

  public ResultadoTesteItem getResultadoTesteItem() {
    return viewHolder.getTesteItem().resultadoTesteItem();
  }

  public TipoResultado getTipoResultado() {
    return viewHolder.getTesteItem().tipoResultado();
  }

  /**
   * Empty hooks; subclasses override only the ones they need.
   */
  protected void handleParseException(Exception e) {
  }

  protected void setError(Object value) {
  }

  protected void clearError() {
  }

  protected void itemSelected() {
  }

  protected void itemUnselected(boolean reset) {
  }

  public Fragment getFragment() {
    return this.parentFragment;
  }

  /**
   * Starts from grey and keeps the first match in this order: approved green, approved with
   * remarks yellow, reproved red, neutral blue. On an exception the color already chosen is
   * returned.
   */
  protected int getColorByResultadoTesteItem() {

    int color = AppBase.getInstance().getBaseContext().getResources().getColor(R.color.qs_grey_700);

    try {
      ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();

      if (resultadoTesteItem != null) {
        if (resultadoTesteItem.isAprovado()) {
          color = AppBase.getInstance().getBaseContext().getResources().getColor(R.color.qs_green);
        } else if (resultadoTesteItem.isAprovadoRessalvas()) {
          color = AppBase.getInstance().getBaseContext().getResources().getColor(R.color.qs_yellow);
        } else if (resultadoTesteItem.isReprovado()) {
          color = AppBase.getInstance().getBaseContext().getResources().getColor(R.color.qs_red);
        } else if (resultadoTesteItem.isNeutro()) {
          color = AppBase.getInstance().getBaseContext().getResources().getColor(R.color.qs_blue);
        }
      }
    } catch (Exception e) {
      QLog.e(TesteItemViewHolderUserOption.class, e);
    }

    return color;
  }

  /**
   * Adds a line for each length limit greater than zero. Example: min length 3 and max length 0
   * give the base text, a newline and the min-length line, with no max line.
   */
  protected String getFailureMessage() {

    String errorMessage = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_invalid_value);
    TipoResultado tipoResultado = getTipoResultado();

    if (tipoResultado != null) {
      if (tipoResultado.getMinLength() != null && tipoResultado.getMinLength().intValue() > 0) {
        errorMessage += "\n" + String.format(AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_invalid_value_min_length), tipoResultado.getMinLength().toString());
      }

      if (tipoResultado.getMaxLength() != null && tipoResultado.getMaxLength().intValue() > 0) {
        errorMessage += "\n" + String.format(AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_invalid_value_max_length), tipoResultado.getMaxLength().toString());
      }
    }

    return errorMessage;
  }

  public void showToastyParserFailureMessage() {

    getView().post(() -> {
      String message = getFailureMessage();
      Toasty.error(view.getContext(), message, Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * The timer is stopped even when the method returns early. No toast appears when the stored
   * result is null or empty, or when a toast was already shown since the last reset.
   */
  public void showToastyMessage() {

    stopCheckingTimer();

    if (getResultadoTesteItem().getResultado() == null) {
      return;
    } else if (getResultadoTesteItem().getResultado().isEmpty()) {
      return;
    }

    if (wasToastyResultShown) {
      return;
    } else {
      wasToastyResultShown = true;
    }

    try {

      String message = "";
      Integer statusThatWillBeProcessed;

      // With an option, both status and text come from it. Without one, status and text come from
      // the result type's default status.
      OpcaoResultado opcaoResultado = getResultadoTesteItem().opcaoResultado();

      if (opcaoResultado != null) {

        statusThatWillBeProcessed = opcaoResultado.getStatus();

        switch (getToastyTextType()) {
          case TOAST_TEXT_FROM_DEFAULT:
            message = opcaoResultado.getNome();
            break;
          // Example: option status 3 named X gives the reproved label, " - ", then X. A status
          // outside 1 to 4 leaves the message empty.
          case TOAST_TEXT_FROM_WEB_TEST:
            switch (opcaoResultado.getStatus()) {
              case 1:
                message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_approved) + " - " + opcaoResultado.getNome();
                break;
              case 2:
                message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_approved_partially) + " - " + opcaoResultado.getNome();
                break;
              case 3:
                message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_reproved) + " - " + opcaoResultado.getNome();
                break;
              case 4:
                message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_neutral) + " - " + opcaoResultado.getNome();
                break;
            }
            break;
        }

      } else {
        // A null default status leaves statusThatWillBeProcessed null, so no toast is shown.
        statusThatWillBeProcessed = getTipoResultado().getStatusDefault();
        if (statusThatWillBeProcessed != null) {
          switch (statusThatWillBeProcessed) {
            case 1:
              message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_approved);
              break;
            case 2:
              message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_approved_partially);
              break;
            case 3:
              message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_reproved);
              break;
            case 4:
              message = AppBase.getInstance().getString(R.string.teste_item_view_holder_user_option_neutral);
              break;
          }
        }
      }

      // The status chooses the toast style: 1 success, 2 warning, 3 error, 4 neutral. Any other
      // status shows nothing.
      if (statusThatWillBeProcessed != null) {
        switch (statusThatWillBeProcessed) {
          case 1:
            Toasty.success(view.getContext(), message, Toast.LENGTH_SHORT).show();
            break;
          case 2:
            Toasty.warning(view.getContext(), message, Toast.LENGTH_SHORT).show();
            break;
          case 3:
            Toasty.error(view.getContext(), message, Toast.LENGTH_SHORT).show();
            break;
          case 4:
            ToastyHelper.neutral(view.getContext(), message, Toast.LENGTH_SHORT).show();
            break;
        }
      }

    } catch (Exception e) {
      // Any failure while building or showing the toast is only logged.
      QLog.e(TesteItemViewHolder.class, e);
    }
  }
}
