package unnamed;

/**
 * Adds no members. Everything comes from ParamChecks.
 */
public final class IntrinsicsKt extends ParamChecks {
}
