/*
 * A monitor with null handler, listeners and context, whose isDefault flag suppresses same-package
 * activity reports.
 */
package lockmanager;

public class DefaultForegroundMonitor extends ForegroundMonitor{
    protected DefaultForegroundMonitor() {
        super(null,null,null,null);
    }
}
