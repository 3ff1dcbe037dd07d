/*
 * Checks the StudentManager singleton against its stored StudentEntity rows: it inserts two, looks
 * them up by uid and by id, then deletes one by id and then deletes all.
 */
package com.lanvifen.scansheet.greendao.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvifen.scansheet.greendao.entity.StudentEntity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentManagerTest {

    @Test
    public void savedStudentsAreFoundByAccountAndIdUntilDeleted() {
        StudentManager manager = StudentManager.getInstance();
        // Clears the table first, so the lookups see only the two rows inserted here.
        manager.deleteAll();
        // The asserts show the constructor arguments in order as id, name, uid and class id.
        manager.insertAll(Arrays.asList(new StudentEntity(11L, "张三", "zs01", "c1"),
            new StudentEntity(12L, "李四", "ls02", "c2")));

        assertEquals("李四", manager.getStudentByUid("ls02").getName());
        assertEquals("c1", manager.findById(11L).getClassId());
        // An unknown uid gives null, not an exception.
        assertNull(manager.getStudentByUid("nobody"));

        // Deleting by id also removes the row from the uid lookup.
        manager.deleteById(11L);
        assertNull(manager.getStudentByUid("zs01"));
        manager.deleteAll();
        assertNull(manager.findById(12L));
    }
}
