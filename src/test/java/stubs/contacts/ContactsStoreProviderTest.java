package stubs.contacts;

import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactReader;
import com.eltario.android.utils.contact.ContactWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsStoreProviderTest {

    @Test
    public void writtenContactReadsBackAndDeletes() {
        Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        long id = ContactWriter.addContact(app, "张三", Arrays.asList("13800000000", "13900000000"));

        ContactEntity[] read = ContactReader.readById(app, id);
        assertEquals(2, read.length);
        assertEquals("张三", read[0].name);
        assertEquals(id, read[0].id);
        assertEquals("", read[0].photoUri);
        assertEquals(new HashSet<>(Arrays.asList("13800000000", "13900000000")),
                new HashSet<>(Arrays.asList(read[0].tel, read[1].tel)));

        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        assertNotNull(ContactsContract.Contacts.getLookupUri(app.getContentResolver(), contact));
        assertEquals(1, app.getContentResolver().delete(contact, null, null));
        assertEquals(0, ContactReader.readContacts(app).length);
    }
}
