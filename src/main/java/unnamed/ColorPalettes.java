/*
 * Holds one constant three-level table: three entries, each a pair of three-value rows with every
 * value between 0 and 255.
 */
package unnamed;

public interface ColorPalettes
{

    public static final short palettes[][][] = {
        {
            {
                115, 222, 255
            }, {
                27, 26, 104
            }
        }, {
            {
                198, 255, 255
            }, {
                38, 36, 128
            }
        }, {
            {
                255, 255, 255
            }, {
                41, 37, 172
            }
        }
    };

}
