/**
 * Mutable integer rectangle of position and size; the default constructor sets origin, width 1,
 * height 0.
 */
public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  /* Constructors */

  public Rect()
  {
    x = 0;
    y = 0;
    width = 1;
    height = 0;
  }

  public Rect(int nx, int ny, int nwidth, int nheight)
  {
    x = nx;
    y = ny;
    width = nwidth;
    height = nheight;
  }


}
