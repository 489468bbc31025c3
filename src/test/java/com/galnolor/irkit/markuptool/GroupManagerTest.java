/*
 * Exercises LabelingView's private nested GroupManager through reflection. It builds an instance
 * with the no-argument constructor, then calls methods by name to add numbers in use, create
 * groups and remove groups, checking which numbers new groups receive.
 */
package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LabelingView's link group numbering; the class is private, so it is reached by reflection. */
@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {
    /**
     * The reflected GroupManager instance; call needs it set first.
     */
    private Object groups;

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name whatever its parameters, so with an
        // overloaded name it gets whichever one getDeclaredMethods lists first.
        for (Method method : groups.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(groups, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private List<Object> create(int count) throws Exception {
        List<Object> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) numbers.add(call("createGroup"));
        return numbers;
    }

    @Test
    public void newGroupsTakeTheSmallestFreeNumber() throws Exception {
        Constructor<?> make = Class.forName(LabelingView.class.getName() + "$GroupManager").getDeclaredConstructor();
        make.setAccessible(true);
        groups = make.newInstance();
        // Adding 3 twice and 0 once leaves 0 and 3 taken, so the three new groups get 1, 2 and
        // then 4, skipping 3; 0 isn't handed out.
        call("add", 3);
        call("add", 3);
        call("add", 0);
        assertEquals(List.of(1, 2, 4), create(3));
        // Removing 4 and 2 frees them, and removing 9, which was never used, changes nothing, so
        // the next three are 2, 4 and 5.
        call("removeGroup", 4);
        call("removeGroup", 2);
        call("removeGroup", 9);
        assertEquals(List.of(2, 4, 5), create(3));
    }
}
