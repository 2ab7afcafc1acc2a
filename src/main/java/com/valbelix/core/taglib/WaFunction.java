/*
 * Static string helpers for case changes, truncation, array membership, word capitalisation and
 * detecting an editor paragraph that holds only a non-breaking space.
 */
package com.valbelix.core.taglib;

import com.activeidea.utils.StringTools;
import com.valbelix.core.tools.Util;

public class WaFunction
{
	
	public static String lower(String str)
	{
		return str.toLowerCase();
	}
	
	public static String upper(String str)
	{
		return str.toUpperCase();
	}
	
	public static String truncate(String str, int l, boolean withDot)
	{
		// Strings no longer than l come back unchanged and never get the ellipsis.
		if (str.length() > l) {
			str = StringTools.truncR(str, l) + (withDot ? "..." : ""); 
		}
		return str;
	}

    public static Boolean contain(String[] tab, String s)
    {
        // False whenever the array or the searched string is null or empty; otherwise true on the
        // first exact, case-sensitive match.
        Boolean contain = false;
        if (tab != null && tab.length > 0) {
            if (s != null && s.length() > 0) {
                for (int i = 0; i < tab.length; i++) {
                    if (s.equals(tab[i])) {
                        contain = true;
                        break;
                    }
                }
            }
        }
        return contain;
    }

    public static String upperFirst(String in)
    {
        StringBuffer up = new StringBuffer();

        if (Util.isStrEmpty(in) || " ".equals(in)) {
            return in;
        } else {
            // Splitting on single spaces keeps empty pieces, which still add a space: "hELLO
            // wORLD" becomes "Hello  World" with its double space, and trim only removes the
            // trailing one.
            for (String str : in.split(" ")) {
                if (str.length() > 0) {
                    up.append(str.substring(0, 1).toUpperCase());
                    up.append(str.substring(1).toLowerCase());
                }
                up.append(" ");
            }
        }

        return up.toString().trim();
    }

    public static boolean isFckEdEmpty(String frag)
    {
        // Only exact matches count: a fragment with extra whitespace or attributes is not empty.
        boolean res = (frag == null || frag.length() == 0
                || "<p>&#160;</p>".equals(frag)
                || "<p>&nbsp;</p>".equals(frag)
        );
        return res;
    }

    public static String nullFreeNbsp(String frag)
    {
        return isFckEdEmpty(frag) ? "&nbsp;" : frag;
    }
}
