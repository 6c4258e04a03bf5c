/**
 * Mutable integer x, y pair; the default constructor starts at zero.
 */
public final class Point
{
  public int x;
  public int y;

  /* Constructors */

  public Point()
  {
    x = 0;
    y = 0;
  }

  public Point(int nx, int ny)
  {
    x = nx;
    y = ny;
  }
}
