package ru.beltabex.adapter;

/**
 * Outcome of a purchase: onFailed(true) when the user cancelled it.
 */
public interface IPurchaseCallback {

    /**
     * The server has accepted the purchase.
     */
    public void onSuccess();

    /**
     * isCanceled is true only when the user cancelled the purchase.
     */
    public void onFailed(boolean isCanceled);

}
