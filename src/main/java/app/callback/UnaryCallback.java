/*
 * FunctionBase subtype whose apply maps one Object argument to an Object result.
 */
package app.callback;

import functions.FunctionBase;

public interface UnaryCallback extends FunctionBase {

    public Object apply(Object arg);
}
