package br.com.lorbeno.qualitystorm.view.fragments.listeners;

/**
 * Listener para interceptar o botão Voltar (Back).
 */
public interface OnBackPressedFragmentListener {

    /**
     * Intercepta o onBackPressed. Por padrão retorna "true".
     */
    default boolean onBackPressed() {
        return true;
    }
}
