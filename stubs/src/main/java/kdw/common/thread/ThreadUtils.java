/*
 * Stand-in for the kdw.common library's ThreadUtils, written from its callers in this project:
 * only the member that they call.
 */
package kdw.common.thread;

public class ThreadUtils
{

    /** Waits the given milliseconds; when interrupted, returns early with the interrupt flag set. */
    public static void sleep(long milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
