/*
 * Paging contract: isNext reports whether more exists, nextPage loads one page into a callback.
 */
package ru.beltabex.manager;

public interface ILoadingManager {

    public boolean isNext();

    public void      nextPage(IManagerUsersCallback callback);

}
