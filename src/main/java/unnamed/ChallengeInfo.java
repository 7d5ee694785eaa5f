/*
 * Holds one server challenge: its text, plus echo and response-required flags.
 */
package unnamed;

public class ChallengeInfo {
    public String challenge;
    public boolean echo, responseRequired;
}
