/*
 * Reports back whether an action, such as a vote, succeeded or failed.
 */
package ru.beltabex.adapter.interfaces;

public interface ResultCallback {

    public void onSuccess();

    public void onFailed();

}
