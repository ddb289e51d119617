/*
 * Keeps an in-memory map of DataSet records keyed by id, filled at construction from every .json
 * file in the app's private files directory. Each change to a record rewrites its whole <id>.json
 * file, and most operations also notify the page through MainActivity. Summary and detail queries
 * turn records into JSON strings for the page, with single quotes escaped. Saving a message also
 * sends the new log line to the Bluetooth device through BLEManager.writeLog.
 */
package com.example.testjs;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JsonFileManager {
    private Gson gson;
    private Context context;
    /**
     * Keyed by the id stored inside each record; files are saved as <id>.json, but loading takes
     * the id from the file's contents, not from its name.
     */
    private Map<String, DataSet> dataSets;

    public JsonFileManager(Context context) {
        this.context = context;
        this.gson = new Gson();
        this.dataSets = new HashMap<>();
        loadAllDataSets();
    }

    /**
     * Returns true only when the file existed and was deleted, and only then is the map entry
     * removed and the page notified. An unknown id fails at the name lookup, is logged, and
     * returns false.
     */
    public boolean removeDataSetById(String id) {
        try {
            String dataSetName = dataSets.get(id).getName();
            File file = new File(context.getFilesDir(), id + ".json");
            if (file.exists()) {
                if (file.delete()) {
                    if (this.dataSets != null) {
                        dataSets.remove(id);
                    }
                    MainActivity.getInstance().JSNotify("info", dataSetName, "Улей удален");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("JsonFileManager", "removeDataSetById: " + e.getMessage() );
            return false;
        }
    }

    /**
     * The new record takes the current MAC, which is an empty string after disconnect. It enters
     * the map before it is written, so it is listed even if the write fails.
     */
    public String createDataSet(String name) {
        String id = UUID.randomUUID().toString();
        DataSet newSet = new DataSet(id, name);

        dataSets.put(id, newSet);

        newSet.setMac(MainActivity.macAddress);
        saveDataSet(newSet);

        MainActivity.getInstance().JSNotify("success", name, "Улей создан");

        return id;
    }

    /**
     * With an unknown id the first setter throws; the exception is logged, and neither the file
     * nor the page is updated.
     */
    public void saveData(String id, String name, String macAddress, String breed, int year, int type, int frames, int cb,
                         int ob, int dry, int wax, int honey) {
        try {
            DataSet dataSet = dataSets.get(id);
            dataSet.setName(name);
            dataSet.setMac(macAddress);
            dataSet.setBreed(breed);
            dataSet.setYear(year);
            dataSet.setType(type);
            dataSet.setFrames(frames);
            dataSet.setCb(cb);
            dataSet.setOb(ob);
            dataSet.setDry(dry);
            dataSet.setWax(wax);
            dataSet.setHoney(honey);
            saveDataSet(dataSet);

            MainActivity.getInstance().JSNotify("success", name, "Информация сохранена успешно");
        } catch (Exception e) {
            Log.e("JsonFileManager", "saveData: " + e.getMessage());
        }
    }

    /**
     * Unknown ids are ignored. The message is saved to disk first, then sent as a saveLog frame
     * over Bluetooth (skipped when no device is connected), and finally returned to the page as
     * JSON.
     */
    public void saveMessageToSet(String id, String text) {
        DataSet dataSet = dataSets.get(id);
        if (dataSet != null) {
            String name = dataSet.getName();
            Message newMessage = new Message(
                    name,
                    text
            );
            dataSet.addMessage(newMessage);
            saveDataSet(dataSet);

            String message = newMessage.getLog();
            MainActivity.getInstance().bleManager.writeLog(message);

            String jsonLog = gson.toJson(newMessage);
            MainActivity.getInstance().JSFunc("saveLogSuccess", jsonLog);
        }
    }

    public String getLastMessagesForSet(String id, String commandName) {
        DataSet dataSet = dataSets.get(id);
        Map<String, Object> SetInfo = new HashMap<>();

        if (dataSet != null) {
            List<Message> messages = dataSet.getMessages();

            SetInfo.put("command", commandName);
            SetInfo.put("id", dataSet.getId());
            SetInfo.put("name", dataSet.getName());
            SetInfo.put("mac", dataSet.getMac());
            SetInfo.put("breed", dataSet.getBreed());
            SetInfo.put("year", dataSet.getYear());
            SetInfo.put("type", dataSet.getType());
            SetInfo.put("frames", dataSet.getFrames());
            SetInfo.put("cb", dataSet.getCb());
            SetInfo.put("ob", dataSet.getOb());
            SetInfo.put("dry", dataSet.getDry());
            SetInfo.put("wax", dataSet.getWax());
            SetInfo.put("honey", dataSet.getHoney());
            SetInfo.put("log", messages);

            // Turns each ' into \' (e.g. O'Hara becomes O\'Hara) so the JSON can sit inside a
            // single-quoted JavaScript string. Returns null for an unknown id.
            return gson.toJson(SetInfo).replace("'", "\\'");
        }
        return null;
    }





    /**
     * Builds one entry per record in HashMap order, so the list order is not stable. "date"
     * carries the year, and "text" is the content of the first message in the list, or a
     * placeholder when there are none.
     */
    public String getDataSetSummaries(String command) {
        List<Map<String, Object>> summariesList = new ArrayList<>();

        for (DataSet dataSet : dataSets.values()) {
            Map<String, Object> dataSetInfo = new HashMap<>();
            dataSetInfo.put("id", dataSet.getId());
            dataSetInfo.put("name", dataSet.getName());
            dataSetInfo.put("date", dataSet.getYear());

            List<Message> messages = dataSet.getMessages();
            String lastMessageText = messages.isEmpty() ? "Нет записей в журнал" : messages.get(0).getContent();
            dataSetInfo.put("text", lastMessageText);

            summariesList.add(dataSetInfo);
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("command", command);
        resultMap.put("log", summariesList);

        try {
            return gson.toJson(resultMap).replace("'", "\\'");
        } catch (Exception e) {
            Log.e("JsonFileManager", "getDataSetSummaries: " + e.getMessage());
            return null;
        }
    }

    /**
     * Exact, case-sensitive match; if several records share a MAC, whichever the map yields first
     * wins. Null or blank input returns null.
     */
    public String findDataSetIdByMac(String macAddress) {
        if (macAddress == null || macAddress.trim().isEmpty()) {
            return null;
        }

        for (DataSet dataSet : dataSets.values()) {
            if (macAddress.equals(dataSet.getMac())) {
                return dataSet.getId();
            }
        }
        return null;
    }

    private void loadAllDataSets() {
        File dir = context.getFilesDir();
        // Every .json file in the directory is treated as a DataSet. Unreadable or malformed files
        // are logged and skipped, and an empty file parses to null and is skipped as well.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));

        if (files != null) {
            for (File file : files) {
                try {
                    String json = readFile(file);
                    DataSet dataSet = gson.fromJson(json, DataSet.class);
                    if (dataSet != null) {
                        dataSets.put(dataSet.getId(), dataSet);
                    }
                } catch (Exception e) {
                    Log.e("JsonFileManager", "loadAllDataSets: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current state; failures are only logged, so the in-memory
     * record can be newer than what is on disk.
     */
    private void saveDataSet(DataSet dataSet) {
        try {
            String json = gson.toJson(dataSet);
            Log.d("JsonFileManager", "saveDataSet: " + json);
            File file = new File(context.getFilesDir(), dataSet.getId() + ".json");
            writeFile(file, json);
        } catch (Exception e) {
            Log.e("JsonFileManager", "saveDataSet: " + e.getMessage());
        }
    }

    private String readFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets a trailing newline, including the last one; JSON parsing ignores
                // the extra whitespace.
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }

    private void writeFile(File file, String content) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
    }
}
