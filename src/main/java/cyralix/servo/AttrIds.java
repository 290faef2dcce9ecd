/*
 * Holds ten fixed int attribute ids in one public static array; the class has no behavior of its
 * own.
 */
package cyralix.servo;

public final class AttrIds
{
    public static final int[]    attrIds       = new int[]{
                2130969328,
                2130969329,
                2130969330,
                2130969331,
                2130969332,
                2130969333,
                2130969334,
                2130969335,
                2130969336,
                2130969337
    };
}
