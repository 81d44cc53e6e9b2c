package unnamed;

/**
 * The text of each group of a matched pattern.
 */
public interface MatchGroups
{
    String get(int index);
}
