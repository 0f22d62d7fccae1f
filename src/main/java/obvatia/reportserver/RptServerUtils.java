package obvatia.reportserver;

/**
 * The base of the report server's static helpers; the helpers stand in its subclass {@link Utils}.
 */
public class RptServerUtils {
}
