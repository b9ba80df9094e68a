/*
 * Holds a user's token balance and refill timing, and turns the balance into display text.
 */
package com.ixdaria.accountclient.model;

public class UserTokenData {
    private int availableTokens;
    private int secondsUntilNextToken;
    /**
     * Progress toward the next token; its range is not enforced by the setter.
     */
    private float nextTokenProgress;
    private boolean unlimitedTokens;

    public int getAvailableTokens() {
        return availableTokens;
    }

    public void setAvailableTokens(int availableTokens) {
        this.availableTokens = availableTokens;
    }

    public int getSecondsUntilNextToken() {
        return secondsUntilNextToken;
    }

    public void setSecondsUntilNextToken(int secondsUntilNextToken) {
        this.secondsUntilNextToken = secondsUntilNextToken;
    }

    public float getNextTokenProgress() {
        return nextTokenProgress;
    }

    public void setNextTokenProgress(float nextTokenProgress) {
        this.nextTokenProgress = nextTokenProgress;
    }

    public boolean isUnlimitedTokens() {
        return unlimitedTokens;
    }

    public void setUnlimitedTokens(boolean unlimitedTokens) {
        this.unlimitedTokens = unlimitedTokens;
    }

    /**
     * Unlimited takes precedence over the count. Otherwise the noun is singular only for exactly
     * one, so 1 gives "1 Token" while 0 and 5 give "0 Tokens" and "5 Tokens".
     */
    public String getUserReadableTokenText() {
        if (unlimitedTokens) {
            return "Unlimited";
        }

        return String.format("%d %s", availableTokens, availableTokens == 1 ? "Token" : "Tokens");
    }
}
