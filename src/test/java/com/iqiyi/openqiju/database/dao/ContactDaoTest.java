/*
 * Checks the contact store through ContactDaoManager: four upserts under one owner id, the last
 * reusing the first phone with a new name, must read back as three contacts in pinyin order.
 * Pinyin comes from PinyinUtils, as the app stores it.
 */
package com.iqiyi.openqiju.database.dao;

import static org.junit.Assert.assertEquals;

import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.utils.PinyinUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactDaoTest {

    @Test
    public void contactsAreReadBackSortedByPinyinAndAPhoneIsStoredOnce() {
        ContactDaoManager.getInstance().init(RuntimeEnvironment.getApplication(), "contacts");
        ContactDao dao = ContactDaoManager.contactDao;

        dao.upsertContact(1, contact("13800000001", "张三"), 1);
        dao.upsertContact(1, contact("13800000002", "李四"), 1);
        dao.upsertContact(1, contact("13800000003", "王五"), 1);
        // Same phone as the first upsert. The test expects it to replace the 张三 row instead of
        // adding a fourth, so only 张三丰 is read back.
        dao.upsertContact(1, contact("13800000001", "张三丰"), 2);

        List<String> names = new ArrayList<>();
        for (ContactInfo c : dao.getAll()) {
            names.add(c.getDisplayName());
        }
        // In pinyin, li < wang < zhang, so this order differs from insertion order.
        assertEquals(Arrays.asList("李四", "王五", "张三丰"), names);
    }

    private static ContactInfo contact(String phone, String name) {
        ContactInfo c = new ContactInfo();
        c.setPhone(phone);
        c.setNickname(name);
        c.setPinyin(PinyinUtils.toPinyin(name, false));
        return c;
    }
}
