/**
 * A script variable: declared by '?', set by ':', read by conditions and int arguments.
 */
public class Variable
{
  public String name;
  public int value;
}
