/*
 * Groups an image name with parallel id and x/y arrays, keeping the given arrays without copying
 * them.
 */
package unnamed;

public final class SpriteData
{
  public String imageName;
  public int[] ids;
  public short[] xs;
  public short[] ys;

  public SpriteData(String imageName, int[] ids, short[] xs, short[] ys)
  {
    this.imageName = imageName;
    this.ids = ids;
    this.xs = xs;
    this.ys = ys;
  }
}
