package ru.beltabex.adapter;

import java.util.Collection;

/**
 * An adapter that takes the next page of items; returns the number of items it holds after the
 * add.
 */
public interface IAddData<T> {

    /**
     * Returns the total number of items after the add, not the number added.
     */
    public int addData(Collection<? extends T> collection);

}
