package functions;

/**
 * The common supertype of app.callback's function interfaces. It declares no members.
 */
public interface FunctionBase {
}
