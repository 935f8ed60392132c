package com.lorrirel.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Static helpers that leave the argument untouched unless the name says remove. Results are new
 * ArrayLists, except the subList views.
 */
public class CollectionUtils {
    public static final int NOT_FOUND = -1;

    /**
     * Finds the index of the first object satisfying a specified test
     *
     * @param collection the collection to Operate on
     * @param filterFunc test returning true if object satisfies criteria
     * @param <A>        Object type
     * @return the index of the object, or -1 if not found
     */
    public static <A> int indexOfObjectPassingTest(Collection<A> collection, FilterFunc<A> filterFunc) {
        // The index follows the collection's iteration order, so for an unordered set it is not a
        // stable position.
        int index = 0;
        for(A obj : collection) {
            if(filterFunc.filter(obj)) {
                return index;
            }
            index++;
        }
        return NOT_FOUND;
    }

    /**
     * Applies a function on all objects in the collection and returns a new collection
     * with the new objects.
     *
     * @param collection the collection to operate on
     * @param mapFunc  the function applied to the collection
     * @param <A>        old object type
     * @param <B>        new object type
     * @return new collection with new objects
     */
    public static <A, B> List<B> map(Collection<A> collection, MapFunc<A, B> mapFunc) {
        List<B> newList = new ArrayList<B>();
        for(A object : collection) {
            newList.add(mapFunc.map(object));
        }
        return newList;
    }

    /**
     * Applies a function on all objects in the collection and returns a new collection
     * with the new objects. Any object returning null will be removed.
     *
     * @param collection the collection to operate on
     * @param mapFunc  the function applied to the collection
     * @param <A>        old object type
     * @param <B>        new object type
     * @return new collection with new objects
     */
    public static <A, B> List<B> replace(Collection<A> collection, MapFunc<A, B> mapFunc) {
        List<B> newList = new ArrayList<B>();
        for(A object : collection) {
            B mappedObject = mapFunc.map(object);
            // Null results are dropped, so the output can be shorter than the input and indices no
            // longer line up.
            if(mappedObject != null)
                newList.add(mappedObject);
        }
        return newList;
    }

    /**
     * Applies a filter on the collection.
     *
     * @param collection the collection to operate on
     * @param filterFunc filter returning true if object should pass.
     * @param <A>        Object type
     * @return new collection with filtered objects
     */
    public static <A> List<A> filter(Collection<A> collection, FilterFunc<A> filterFunc) {
        List<A> passedList = new ArrayList<A>();
        for(A object : collection) {
            if(filterFunc.filter(object)) {
                passedList.add(object);
            }
        }
        return passedList;
    }

    /**
     * Elements are fed in iteration order, accumulator first. Folding ["a","b","c"] from "" with
     * concatenation gives "abc".
     */
    public static <From, Accu> Accu foldLeft(Collection<From> collection, Accu accu, FoldFunc<From, Accu> foldFunc) {
        for(From from : collection) {
            accu = foldFunc.fold(accu, from);
        }
        return accu;
    }

    /**
     * Walks from the last element back to the first, so the same concatenation fold gives "cba". A
     * ListIterator keeps this linear for linked lists too.
     */
    public static <From, Accu> Accu foldRight(List<From> list, Accu accu, FoldFunc<From, Accu> foldFunc) {
        for(ListIterator<From> iter = list.listIterator(list.size()); iter.hasPrevious(); ) {
            From from = iter.previous();
            accu = foldFunc.fold(accu, from);
        }
        return accu;
    }

    /**
     * Safely extracts the first object from a list - with no error handling.
     *
     * @param list the list to operate on
     * @param <T>  object type
     * @return null if empty, else "list(0)"
     */
    public static <T> T firstObject(List<T> list) {
        // A null return is ambiguous when the list itself holds null elements.
        if(list.isEmpty())
            return null;
        return list.get(0);
    }

    /**
     * Safely extracts the last object from a list - with no error handling.
     *
     * @param list the list to perform the operation on
     * @param <T>  object type
     * @return null if empty, else "list(list.size()-1)"
     */
    public static <T> T lastObject(List<T> list) {
        if(list.isEmpty())
            return null;
        return list.get(list.size() - 1);
    }

    /**
     * Safely removes the first object from a list - with no error handling.
     *
     * @param list the list to perform the operation on
     * @param <T>  the object type
     * @return null if empty, else "list.remove(0)"
     */
    public static <T> T removeFirstObject(List<T> list) {
        if(list.isEmpty())
            return null;
        return list.remove(0);
    }

    /**
     * Safely removes the last object from a list - with no error handling.
     *
     * @param list the list to operate on
     * @param <T>  object type
     * @return null if empty, else "list.remove(list.size()-1)"
     */
    public static <T> T removeLastObject(List<T> list) {
        if(list.isEmpty())
            return null;
        return list.remove(list.size() - 1);
    }


    /**
     * Removes all objects within the specified range of a collection.
     * In case (start+count) is out of bounds, the range is reduced
     * to indices inside bounds.
     *
     * @param collection the collection to use
     * @param start      the first index to be removed
     * @param count      the (maximum) amount of objects to remove
     * @param <E>        collection object type
     */
    public static <E> void removeObjectsInRange(List<E> collection, int start, int count) {
        // Always removes at start, because each removal shifts the rest left. Example: size 5,
        // start 3, count 10 gives end 5 and removes two elements. A start at or beyond the size,
        // or a count of zero or less, removes nothing.
        int end = Math.min(collection.size(), start + count);
        for(int i = start; i < end; i++) {
            collection.remove(start);
        }
    }

    /**
     * Removes the first n objects from a collection.
     * If n > collection.size() -> Keep none.
     *
     * @param collection the collection to operate on
     * @param num        the number of objects to remove
     * @param <E>        object type
     */
    public static <E> void removeLeadingObjects(List<E> collection, int num) {
        removeObjectsInRange(collection, 0, num);
    }


    /**
     * Returns a subList with objects within the specified range of a collection.
     *
     * @param collection the collection to use
     * @param start      the first index of the subList
     * @param count      the amount of objects in the subList
     * @param <E>        collection object type
     */
    public static <E> List<E> subListInRange(List<E> collection, int start, int count) {
        // No clamping here: the range must fit. The returned view is backed by the list, so
        // structural changes to the list invalidate it.
        return collection.subList(start, start + count);
    }

    /**
     * Returns a list containing all of the elements of the specified collection,
     * sorted according to the specified comparator.
     *
     * @param collection the collection to operate on
     * @param comparator comparator to work with
     * @param <T>        collection object type
     * @return copy of the list with sorted objects
     */
    public static <T> List<T> sortedList(Collection<T> collection, Comparator<? super T> comparator) {
        // Collections.sort is stable, so equal elements keep their input order.
        ArrayList<T> sortedList = new ArrayList<T>(collection);
        Collections.sort(sortedList, comparator);
        return sortedList;
    }

    /**
     * Returns a list containing all of the elements of the specified collection,
     * sorted according to the elements' natural ordering.
     *
     * @param collection the collection to operate on
     * @param <T>        collection object type
     * @return copy of the list with sorted objects
     */
    public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> collection) {
        ArrayList<T> sortedList = new ArrayList<T>(collection);
        Collections.sort(sortedList);
        return sortedList;
    }

    /**
     * Splits a collection into a list of subcollections, each of the size as
     * specified by `chunkSize`, except the last, which may be smaller.
     *
     * @param collection the collection to operate on
     * @param chunkSize  the number of objects each chunk should have
     * @param <T>        the object type
     * @return a list of collections, each of size 'chunkSize' (or smaller for the last)
     */
    public static <T> List<List<T>> splitIntoChunks(Collection<T> collection, int chunkSize) {
        List<List<T>> list = new ArrayList<List<T>>();

        // Chunks are subList views of this private copy, so later changes to the input do not
        // reach them.
        List<T> deepCopy = new ArrayList<T>(collection);
        int remaining = deepCopy.size();
        int startOfChunk = 0;

        // chunkSize must be at least 1, otherwise remaining never decreases. Example: 7 elements
        // with chunkSize 3 give chunks of 3, 3 and 1. Empty input gives an empty list.
        while(remaining > 0) {
            List<T> chunk = deepCopy.subList(startOfChunk, startOfChunk + Math.min(chunkSize, remaining));
            list.add(chunk);

            remaining -= chunk.size();
            startOfChunk += chunk.size();
        }
        return list;
    }


    /**
     * @param <A> object type
     */
    public interface FilterFunc<A> {
        boolean filter(A a);
    }

    /**
     * @param <A> old object type
     * @param <B> new object type
     */
    public interface MapFunc<A, B> {
        B map(A a);
    }

    /**
     * @param <From> object type (from)
     * @param <Accu> object type
     */
    public interface FoldFunc<From, Accu> {
        Accu fold(Accu a, From from);
    }
}
