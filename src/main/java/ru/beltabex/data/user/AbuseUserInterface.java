/*
 * Callback that gets whether an abuse report succeeded (success true) or failed.
 */
package ru.beltabex.data.user;

public interface AbuseUserInterface {

    public void OnAbuseComplete(boolean success);

}
