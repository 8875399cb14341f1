package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DeviceUtils;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Radio-button input. The first button is blank with a null tag, followed by one button per result
 * option.
 */
public class TesteItemViewHolderUserOptionCombo extends TesteItemViewHolderUserOption {

    public RadioGroup radioGroup;
    public List<MaterialRadioButton> radioButtonList = new ArrayList<>();

    public TesteItemViewHolderUserOptionCombo(Fragment fragment, TesteItemViewHolder viewHolder, View view) {
        super(fragment, viewHolder, view);

        this.radioGroup = view.findViewById(R.id.it_radio_group);

        // Called here and not from the base constructor, because radioGroup and radioButtonList
        // are only assigned after super() returns.
        initComponents();
    }

    public void setReadonly(boolean readonly) {
        radioGroup.setEnabled(!readonly);

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View radioButton = radioGroup.getChildAt(i);
            if (radioButton instanceof MaterialRadioButton) {
                radioButton.setEnabled(!readonly);
            }
        }
    }

    public int getInputType() {
        return TesteItemViewHolderUserOption.NO_USER_INPUT_TYPE;
    }

    public int getToastyTextType() {
        return TesteItemViewHolderUserOption.TOAST_TEXT_FROM_DEFAULT;
    }

    public void updateResultLock() {

        // Skipped when the holder is read-only, so the lock state cannot re-enable a read-only
        // row.
        if (!this.getTesteItemViewHolder().isReadonly()) {
            Optional.of(super.getTesteItemViewHolder().getTesteItem())
                    .ifPresent(testeItem -> {
                        getView().post(() -> {
                            radioGroup.setEnabled(!testeItem.isBloqueado());
                            radioButtonList.stream().forEach(rb -> rb.setEnabled(!testeItem.isBloqueado()));
                        });
                    });
        }
    }

    /**
     Método responsável por inicializar os botões de opção da lista
     */
    protected void initComponents() {

        int spaceLeft = DeviceUtils.hasLowResolution() ? 5 : 15;
        int spaceRight = DeviceUtils.hasLowResolution() ? 5 : 15;

        //Cria o primeiro botao de opção em branco (sem valor selecionado) e o assinala
        MaterialRadioButton blankRadioButton = createMaterialRadioButton(null);
        // The cast holds because the button was inflated against radioGroup, which produces
        // RadioGroup.LayoutParams.
        RadioGroup.LayoutParams radioButtonLayoutParam = (RadioGroup.LayoutParams) blankRadioButton.getLayoutParams();
        radioButtonLayoutParam.setMargins(5, 0, spaceRight, 0);
        // Checked at start so the group always has a selection before any result is applied.
        blankRadioButton.setChecked(true);

        //Cria os botões de opção seguidos do primeiro
        for (OpcaoResultado opcao : this.getTipoResultado().opcaoResultados()) {

            //Adiciona um objeto RadioButton ao Layout
            radioButtonLayoutParam = (RadioGroup.LayoutParams) createMaterialRadioButton(opcao).getLayoutParams();

            //Define margens para este botão
            radioButtonLayoutParam.setMargins(spaceLeft, 0, spaceRight, 0);
        }

        updateUI();
    }

    /**
     Método responsável por recuperar o valor do item previamente selecionado pelo usuário
     */
    protected Object getValue() {

        // Returns the checked button's tag: null for the blank button, otherwise its
        // OpcaoResultado.
        int selectedId = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(selectedId);
        int idx = radioGroup.indexOfChild(radioButton);
        RadioButton rb = (RadioButton) radioGroup.getChildAt(idx);

        return rb.getTag();
    }

    /**
     Método responsável por refletir na interface o resultado registrado para o item
     */
    protected void setValue(Object value) {

        // The incoming value is not used. The buttons are re-synced from the stored result
        // instead.
        getView().post(() -> {
            try {
                updateUI();
            } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOptionDate.class, e);
            }
        });
    }

    /**
     Método responsável por inflar um RadioButton e adicioná-lo ao grupo
     */
    private MaterialRadioButton createMaterialRadioButton(OpcaoResultado opcao) {

        MaterialRadioButton radioButton = inflateRadioButtonView(opcao);
        radioButton.setTag(opcao);

        // The list and the group get buttons in the same order, so list order matches child order.
        radioButtonList.add(radioButton);
        radioGroup.addView(radioButton);

        radioButton.setOnClickListener(view -> {
            OpcaoResultado selected = (OpcaoResultado) radioButton.getTag();
            // The clicked option goes through the validator, and a failure only shows the message.
            // The refresh below runs in both cases.
            if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(selected)) {
                this.showToastyParserFailureMessage();
            }

            getView().post(() -> updateUI());
        });
        return radioButton;
    }

    protected void updateUI() {
        // The early return after the loop skips super.updateUI(), so the lock, border and counters
        // are not refreshed when there is no stored option.

        //Caso haja um resultado registrado
        OpcaoResultado resultado = this.getResultadoTesteItem() == null ? null : this.getResultadoTesteItem().opcaoResultado();

        //Percorre a lista de opções de resultado
        for (MaterialRadioButton radioButton : this.radioButtonList) {

            OpcaoResultado opcao = (OpcaoResultado) radioButton.getTag();

            //Se houver um resultado e uma opção de resultado
            if (resultado != null && opcao != null) {
                //Compara suas chaves
                if (resultado.getId() != null && opcao.getId() != null && (resultado.getId().intValue() == opcao.getId().intValue())) {
                    //se forem iguais, define a opção como selecionada
                    radioButton.setChecked(true);
                }
            } else if (opcao == null && resultado == null) {
                //Caso contrário (ambos forem nulos), assume a primeira opção e assinala
                radioButton.setChecked(true);
            }
        }

        if (resultado == null) return;

        super.updateUI();
    }

    private MaterialRadioButton inflateRadioButtonView(OpcaoResultado opcao) {
        // A null option maps to -1 and gets the untested layout. Any status not listed gets that
        // layout too.
        int status = (opcao != null ? opcao.getStatus() : -1);

        switch (status) {
            case 1:
                return (MaterialRadioButton) LayoutInflater.from(this.getFragment().getContext()).inflate(R.layout.radio_button_approved, radioGroup, false);
            case 3:
                return (MaterialRadioButton) LayoutInflater.from(this.getFragment().getContext()).inflate(R.layout.radio_button_reproved, radioGroup, false);
            case 4:
                return (MaterialRadioButton) LayoutInflater.from(this.getFragment().getContext()).inflate(R.layout.radio_button_neutral, radioGroup, false);
            case 2:
                return (MaterialRadioButton) LayoutInflater.from(this.getFragment().getContext()).inflate(R.layout.radio_button_approved_remarks, radioGroup, false);
            default:
                return (MaterialRadioButton) LayoutInflater.from(this.getFragment().getContext()).inflate(R.layout.radio_button_untested, radioGroup, false);
        }
    }
}
