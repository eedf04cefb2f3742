/*
 * Extends VarargFunction and nests an empty subinterface of MarkerInterface.
 */
package unnamed;

public interface Callable<R> extends VarargFunction<R> {
    public interface CallableMarker extends MarkerInterface {

    }
}
