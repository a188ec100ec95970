/**
 * Stand-in for the SMS billing session that sells the next level. No SMS is sent and nothing is
 * charged: a purchase answers unpaid unless a test has set paid.
 */
public class Session
{
  private static Session instance;
  /** Set only by tests. */
  static boolean paid = false;

  public static Session getInstance()
  {
    if (instance == null)
    {
      instance = new Session();
    }
    return instance;
  }

  /** Sends the unlock SMS; true when the purchase is paid. */
  public boolean sendMessage()
  {
    return paid;
  }
}
