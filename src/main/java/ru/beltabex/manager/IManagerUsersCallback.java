package ru.beltabex.manager;

import java.util.List;

import ru.beltabex.data.ChocoResponse;

/**
 * Result of a list manager's page load: onFinish gets the page (or null when there is no next
 * page), onException the failed response.
 */
public interface IManagerUsersCallback {

    /**
     * The callers shown return the size of the list gathered so far.
     */
    public int onFinish(List list);

    public void onException(ChocoResponse response);

}
