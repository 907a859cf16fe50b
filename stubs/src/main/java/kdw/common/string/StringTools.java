/*
 * Stand-in for the kdw.common library's StringTools, written from its callers in this project:
 * only the member that they call.
 */
package kdw.common.string;

import java.util.StringJoiner;

public class StringTools
{

    /** Joins the items' strings with the separator between them. */
    public static String toString(Iterable<?> items, String separator)
    {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object item : items) {
            joiner.add(String.valueOf(item));
        }
        return joiner.toString();
    }

}
