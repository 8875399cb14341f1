/*
 * Lets the user edit the test's observation text, either typed or dictated. initComponent fills
 * the field from the TesteHelper and saves the text back whenever the field loses focus. The
 * microphone button starts voice recognition, and onActivityResult puts the first recognised
 * phrase into the field. forceUpdate clears focus to trigger that save, and a closed or read-only
 * test disables both controls.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import java.util.ArrayList;

public class TesteExtraInfoFragment extends Fragment {

    public static TesteExtraInfoFragment newInstance() {
        return new TesteExtraInfoFragment();
    }

    private EditText etObservacao;
    private ImageView imSpeech;
    private View view;
    private boolean readonly;

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_teste_extra, null);
        imSpeech = view.findViewById(R.id.im_speech);
        setHasOptionsMenu(true);
        initComponent();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful voice-recognition result with data is handled. The first recognised
        // phrase replaces the whole field; an empty result list sets an empty text.
        if (requestCode == ViewIds.ID_ANDROID_GOOGLE_VOICE_RECOGNITION && resultCode == Activity.RESULT_OK && data != null) {
            StringBuilder sb = new StringBuilder();

            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (thingsYouSaid.size() > 0) {
                sb.append(thingsYouSaid.get(0));
            }

            setTextSpeechRecognized(sb.toString());
        }
    }

    private void initComponent() {

        etObservacao = view.findViewById(R.id.et_observacao);

        if (UserSession.getTesteHelper().getObservacao() != null) {
            etObservacao.setText(UserSession.getTesteHelper().getObservacao());
        }

        etObservacao.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Empty text is not saved, so clearing the field keeps the previously stored
                    // observation.
                    String observacao = etObservacao.getText().toString();
                    if (!observacao.isEmpty()) {
                        UserSession.getTesteHelper().setObservacao(observacao);
                    }
                }
            }
        });

        imSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.callVoiceRecognitionFromFragment(TesteExtraInfoFragment.this);
            }

        });

        // Can only widen the flag, so setReadonly must be called before onCreateView for a true
        // value to take effect.
        this.readonly |= UserSession.getTesteHelper().getTeste().isEncerrado();
        if (this.readonly) {
            etObservacao.setEnabled(false);
            imSpeech.setEnabled(false);
        }
    }

    public void setTextSpeechRecognized(String speech) {
        // Needs the fragment to be attached, because getActivity supplies the UI thread.
        getActivity().runOnUiThread(() -> {
            etObservacao.setText(speech);
        });
    }

    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_teste_extra_info_title);
    }

    public void forceUpdate() {
        // A perda de foco grava a observação
        etObservacao.clearFocus();
    }

}
