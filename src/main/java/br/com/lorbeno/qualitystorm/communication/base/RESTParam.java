/*
 * Immutable holder of one parameter name and its value. Both are set once in the constructor and
 * only read afterwards.
 */
package br.com.lorbeno.qualitystorm.communication.base;

/**
 * One name/value pair of a REST call: a query parameter on GET, a form field on POST.
 */
public class RESTParam {

    private final String mParam;
    private final String mValue;

    public RESTParam(String param, String value) {
        mParam = param;
        mValue = value;
    }

    public String getParam() {
        return mParam;
    }

    public String getValue() {
        return mValue;
    }
}
