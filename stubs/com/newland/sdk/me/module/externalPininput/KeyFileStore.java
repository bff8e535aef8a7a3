// Stand-in for the SP pinpad driver's working-key file: the WorkingKeyRecords by master key index,
// kept as a properties file ("<index>.<key name>=<hex>") in the app's files dir.
package com.newland.sdk.me.module.externalPininput;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class KeyFileStore {
    private final File file;

    public KeyFileStore(Context context) {
        file = new File(context.getFilesDir(), "pinpad_working_keys.properties");
    }

    public Map<String, WorkingKeyRecord> load() {
        Map<String, WorkingKeyRecord> records = new HashMap<>();
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                return records;
            }
        }
        for (String name : properties.stringPropertyNames()) {
            String index = name.substring(0, name.indexOf('.'));
            WorkingKeyRecord record = records.get(index);
            if (record == null) {
                record = new WorkingKeyRecord();
                records.put(index, record);
            }
            record.values.setProperty(name.substring(index.length() + 1), properties.getProperty(name));
        }
        return records;
    }

    public boolean save(Map<String, WorkingKeyRecord> records) {
        Properties properties = new Properties();
        for (Map.Entry<String, WorkingKeyRecord> entry : records.entrySet()) {
            Properties values = entry.getValue().values;
            for (String name : values.stringPropertyNames()) {
                properties.setProperty(entry.getKey() + "." + name, values.getProperty(name));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
