/*
 * Combines Function1 and Callable, adding asFunction and a single-argument mapValue.
 */
package unnamed;

public interface Mapper<T, R> extends Function1<T, R>, Callable<R>{

    public interface MapperFunction<T, R> extends Function1<T, R>, CallableMarker {
    }
	public Mapper.MapperFunction<T, R> asFunction();
	public R mapValue(T param);

}
