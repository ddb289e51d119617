/*
 * Keeps a built-in catalogue of plants and sends two JSON views of it to MainActivity.JSFunc,
 * under the names "currentFlower" and "willFlower": the plants in bloom now and the plants due to
 * bloom within seven days. The chosen soil and region are stored through MainActivity's editor and
 * mirrored into MainActivity's static currentSoil and currentRegion and into the Settings map. The
 * catalogue starts empty, so addPlant must run before either view can hold any rows. saveVariables
 * stores a new choice, then refreshes both views and reloads the settings.
 */
package com.example.testjs;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MyPlants {
    /**
     * Holds soil and then region, in that insertion order because it is a LinkedHashMap.
     * loadVariables replaces the whole map, so a reference taken earlier keeps the old values.
     */
    Map<String, Object> Settings;
    /**
     * Empty until addPlant fills it. Both filters scan it in insertion order, so the rows they
     * send follow the catalogue order.
     */
    private List<Plant> plants = new ArrayList<>();
    /**
     * These keys are used both for the stored preference and for the Settings entry, so the two
     * always share the same name.
     */
    private static final String REGION = "region";
    private static final String SOIL = "soil";


    /**
     * Order matters here. The values are put and applied first. The static fields are then set
     * before the two pushes run, so both lists are built while MainActivity already holds the new
     * soil and region. A null argument is stored as given and is later read back as null.
     */
    public void saveVariables(String currentSoil, String currentRegion) {
        MainActivity.getInstance().editor.putString(SOIL,currentSoil);
        MainActivity.getInstance().editor.putString(REGION,currentRegion);
        MainActivity.getInstance().editor.apply();

        MainActivity.currentSoil = currentSoil;
        MainActivity.currentRegion = currentRegion;
        currentFlower();
        willFlower();
        // Rebuilds Settings from the values just applied, not from the arguments directly.
        loadVariables();
    }

    /**
     * A key that was never saved yields null, which Plant reads as "not set, no shift"; Settings
     * then holds null for it.
     */
    public void loadVariables(){
        MainActivity.currentSoil = MainActivity.getInstance().sharedPreferences.getString(SOIL,null);
        MainActivity.currentRegion = MainActivity.getInstance().sharedPreferences.getString(REGION,null);

        // A fresh map is made on each load rather than clearing the old one.
        Settings = new LinkedHashMap<>();
        Settings.put(SOIL,MainActivity.currentSoil);
        Settings.put(REGION,MainActivity.currentRegion);
    }

    public MyPlants(){

        // Only the settings load here. The plant list stays empty until addPlant is called, so a
        // fresh instance pushes empty JSON arrays.
        loadVariables();

    }

    /**
     * Each row is three strings: the name, the flowering start shifted by the plant's total
     * adjustment, and the duration. For example, a start of 100 with an adjustment of -5 and a
     * duration of 20 gives ["name","95","20"].
     */
    public void willFlower(){
        List<Plant> willFlowerPlants = getWillFlowerInNext7DaysPlants();
        List<String[]> willFlowerList = new ArrayList<>();
        Gson gson = new Gson();
        for (Plant plant : willFlowerPlants) {
            int totalAdjustment = plant.calculateTotalAdjustment();
            // Only the start is shifted. The duration goes out as the plant reports it.
            int finalFloweringStart =plant.getFloweringStart() + totalAdjustment;
            willFlowerList.add(new String[]{plant.getName(),
                    String.valueOf(finalFloweringStart),
                    String.valueOf(plant.getFloweringDuration())});
        }
        // Gson writes the list of String arrays as a JSON array of arrays, so the values carry no
        // field names and only their position identifies them.
        String willFlowerPlantsJson = gson.toJson(willFlowerList);
        // Sent even when no plant matches; the argument is then "[]".
        MainActivity.getInstance().JSFunc("willFlower",willFlowerPlantsJson);
        // This logs on every push, not only on failure, even though the tag reads as an error tag.
        Log.d("JS_ERROR", "getBlossom: " + willFlowerPlantsJson);
    }

    /**
     * Each row carries ten strings in a fixed column order: name, days until flowering ends,
     * nectar and pollen productivity, preferred soil, suitable region, temperature range, adjusted
     * nectar and pollen production, then reduction. Because rows are positional arrays, adding or
     * reordering a column shifts every later index.
     */
    public void currentFlower(){
        List<Plant> currentPlants = getCurrentlyFloweringPlants();
        List<String[]> currentList = new ArrayList<>();
        Gson gson = new Gson();
        for (Plant plant : currentPlants) {
            // reduction is read directly as a field and placed last, unlike the other columns,
            // which come from getters.
            currentList.add(new String[]{
                    plant.getName(),
                    String.valueOf(plant.daysUntilEndOfFlowering()),
                    String.valueOf(plant.getNectarProductivity()),
                    String.valueOf(plant.getPollenProductivity()),
                    plant.getPreferredSoil(),
                    plant.getSuitableRegion(),
                    plant.getTemperatureRange(),
                    String.valueOf(plant.getAdjustedNectarProduction()),
                    String.valueOf(plant.getAdjustedPollenProduction()),
                    plant.reduction
            });
        }

        String currentPlantsJson = gson.toJson(currentList);
        // As with willFlower, this is pushed and logged even when the list is empty.
        MainActivity.getInstance().JSFunc("currentFlower",currentPlantsJson);
        Log.d("JS_ERROR", "getBlossom: " + currentPlantsJson);
    }



    /**
     * Appends entries without clearing the list, so each call adds the full set again. Each entry
     * gives a name, two day-month strings, two numbers, a soil label, a region label and four more
     * numbers, in the order Plant's constructor takes them. Names are not unique keys: a name may
     * appear more than once with different trailing numbers, and each entry is filtered and sent
     * on its own.
     */
    public void addPlant(){
        plants.add(new Plant("лещина обыкновенная (орешник)", "20-03", "15-04", 40.0, 80.0, "чернозём", "средний",5.0,15.0,0.05,0.03));
        plants.add(new Plant("галантус (подснежник)", "10-03", "10-04", 20.0, 5.0, "суглинистая", "средний",8.0,12.0,0.08,0.06));
        plants.add(new Plant("мать\u2011и\u2011мачеха обыкновенная", "25-03", "20-04", 25.0, 30.0, "песчаная", "средний",10.0,14.0,0.07,0.04));
        plants.add(new Plant("крокус весенний (шафран)", "15-03", "15-04", 45.0, 35.0, "суглинистая", "средний",10.0,22.0,0.09,0.05));
        plants.add(new Plant("ива козья (бредина)", "01-04", "20-04", 120.0, 60.0, "глинистая", "северный",12.0,18.0,0.12,0.08));
        plants.add(new Plant("ива белая", "05-04", "25-04", 130.0, 70.0, "глинистая", "северный",13.0,19.0,0.11,0.07));
        plants.add(new Plant("верба (ива остролистная)", "03-04", "22-04", 110.0, 55.0, "глинистая", "северный",11.0,17.0,0.13,0.09));
        plants.add(new Plant("клён остролистный", "20-04", "10-05", 170.0, 90.0, "чернозём", "средний",15.0,22.0,0.10,0.06));
        plants.add(new Plant("крыжовник обыкновенный", "15-05", "05-06", 65.0, 45.0, "суглинистая", "средний",16.0,24.0,0.14,0.10));
        plants.add(new Plant("смородина чёрная", "18-05", "08-06", 100.0, 75.0, "суглинистая", "средний",17.0,25.0,0.15,0.11));
        plants.add(new Plant("черёмуха обыкновенная", "25-05", "10-06", 35.0, 25.0, "суглинистая", "средний",18.0,26.0,0.16,0.12));
        plants.add(new Plant("рябина обыкновенная", "28-05", "15-06", 50.0, 40.0, "суглинистая", "средний",19.0,27.0,0.17,0.13));
        plants.add(new Plant("акация жёлтая (карагана древовидная)", "10-06", "30-06", 200.0, 100.0, "песчаная", "южный",20.0,28.0,0.18,0.14));
        plants.add(new Plant("клевер луговой", "10-06", "20-07", 150.0, 80.0, "суглинистая", "средний",22.0,30.0,0.20,0.15));
        plants.add(new Plant("донник белый", "15-06", "15-08", 250.0, 140.0, "песчаная", "южный",23.0,32.0,0.22,0.17));
        plants.add(new Plant("эспарцет посевной", "10-06", "10-07", 200.0, 120.0, "суглинистая", "средний",24.0,33.0,0.21,0.16));
        plants.add(new Plant("фацелия пижмолистная", "01-07", "15-08", 400.0, 180.0, "суглинистая", "средний",25.0,34.0,0.23,0.18));
        plants.add(new Plant("горчица белая", "15-07", "15-08", 90.0, 60.0, "песчаная", "южный",24.0,31.0,0.24,0.19));
        plants.add(new Plant("гречиха посевная", "20-07", "20-08", 90.0, 70.0, "суглинистая", "средний",26.0,35.0,0.25,0.20));
        plants.add(new Plant("подсолнечник масличный", "10-08", "10-09", 40.0, 150.0, "чернозём", "южный",28.0,36.0,0.26,0.21));
        plants.add(new Plant("кипрей узколистный (иван\u2011чай)", "05-07", "15-08", 375.0, 220.0, "песчаная", "северный",27.0,35.0,0.27,0.22));
        plants.add(new Plant("липа мелколистная", "15-07", "30-07", 750.0, 50.0, "чернозём", "средний",29.0,38.0,0.28,0.23));
        plants.add(new Plant("синяк обыкновенный", "20-07", "20-08", 350.0, 210.0, "песчаная", "южный",28.0,37.0,0.29,0.24));
        plants.add(new Plant("золотарник обыкновенный", "10-08", "15-10", 125.0, 80.0, "суглинистая", "средний",18.0,24.0,0.41,0.36));
        plants.add(new Plant("астра татарская", "20-08", "20-10", 100.0, 60.0, "суглинистая", "средний",17.0,23.0,0.42,0.37));
        plants.add(new Plant("посконник коноплёвый", "15-08", "15-10", 220.0, 140.0, "суглинистая", "средний",19.0,25.0,0.43,0.38));
        plants.add(new Plant("девясил высокий", "10-08", "10-09", 150.0, 90.0, "чернозём", "средний",16.0,22.0,0.44,0.39));
        plants.add(new Plant("очиток видный", "01-09", "01-10", 65.0, 40.0, "песчаная", "южный",20.0,26.0,0.45,0.40));
        plants.add(new Plant("гелениум осенний", "15-09", "15-10", 85.0, 55.0, "суглинистая", "средний",18.0,24.0,0.46,0.41));
        plants.add(new Plant("верес обыкновенный", "01-08", "30-09", 150.0, 90.0, "песчаная", "северный",18.0,24.0,0.77,0.72));
        plants.add(new Plant("ромашка аптечная", "10-06", "30-07", 25.0, 15.0, "песчаная", "южный",25.0,33.0,0.31,0.26));
        plants.add(new Plant("календула лекарственная", "15-06", "15-08", 50.0, 35.0, "суглинистая", "средний",27.0,35.0,0.32,0.27));
        plants.add(new Plant("зверобой продырявленный", "20-06", "20-08", 40.0, 30.0, "песчаная", "южный",28.0,36.0,0.33,0.28));
        plants.add(new Plant("душица обыкновенная", "01-07", "31-08", 60.0, 45.0, "песчаная", "южный",29.0,37.0,0.34,0.29));
        plants.add(new Plant("чабрец ползучий (тимьян)", "10-07", "10-09", 100.0, 70.0, "песчаная", "южный",30.0,38.0,0.35,0.30));
        plants.add(new Plant("шалфей лекарственный", "15-06", "15-08", 120.0, 90.0, "суглинистая", "средний",28.0,36.0,0.36,0.31));
        plants.add(new Plant("пустырник сердечный", "25-06", "25-08", 50.0, 40.0, "суглинистая", "средний",31.0,39.0,0.37,0.32));
        plants.add(new Plant("тысячелистник обыкновенный", "10-06", "10-08", 40.0, 30.0, "суглинистая", "средний",27.0,35.0,0.38,0.33));
        plants.add(new Plant("пижма обыкновенная", "20-07", "20-09", 30.0, 25.0, "суглинистая", "средний",28.0,36.0,0.39,0.34));
        plants.add(new Plant("валериана лекарственная", "01-06", "30-07", 20.0, 15.0, "глинистая", "северный",26.0,34.0,0.40,0.35));
        plants.add(new Plant("яблоня домашняя", "10-05", "25-05", 25.0, 30.0, "суглинистая", "средний",16.0,24.0,0.71,0.66));
        plants.add(new Plant("груша обыкновенная", "15-05", "30-05", 22.0, 28.0, "суглинистая", "средний",17.0,25.0,0.72,0.67));
        plants.add(new Plant("вишня обыкновенная", "20-05", "05-06", 30.0, 35.0, "суглинистая", "средний",18.0,26.0,0.73,0.68));
        plants.add(new Plant("черешня", "25-05", "10-06", 28.0, 32.0, "суглинистая", "средний",19.0,27.0,0.74,0.69));
        plants.add(new Plant("малина обыкновенная", "15-06", "15-07", 70.0, 50.0, "суглинистая", "средний",20.0,28.0,0.75,0.70));
        plants.add(new Plant("ежевика сизая", "20-06", "20-07", 65.0, 45.0, "суглинистая", "средний",21.0,29.0,0.76,0.71));
        plants.add(new Plant("крыжовник обыкновенный", "15-05", "05-06", 65.0, 45.0, "суглинистая", "средний",16.0,24.0,0.71,0.66));
        plants.add(new Plant("смородина чёрная", "18-05", "08-06", 100.0, 75.0, "суглинистая", "средний",17.0,25.0,0.72,0.67));
        plants.add(new Plant("малина обыкновенная", "15-06", "15-07", 70.0, 50.0, "суглинистая", "средний",20.0,28.0,0.75,0.70));
        plants.add(new Plant("ежевика сизая", "20-06", "20-07", 65.0, 45.0, "суглинистая", "средний",21.0,29.0,0.76,0.71));
        plants.add(new Plant("клевер белый", "10-06", "30-07", 100.0, 60.0, "суглинистая", "средний",20.0,28.0,0.56,0.51));
        plants.add(new Plant("василёк луговой", "15-06", "15-08", 80.0, 50.0, "суглинистая", "средний",21.0,29.0,0.57,0.52));
        plants.add(new Plant("донник жёлтый", "20-06", "20-08", 250.0, 140.0, "песчаная", "южный",23.0,32.0,0.58,0.53));
        plants.add(new Plant("одуванчик лекарственный", "05-05", "31-05", 50.0, 40.0, "суглинистая", "средний",15.0,22.0,0.59,0.54));
        plants.add(new Plant("мята перечная", "01-07", "31-08", 120.0, 80.0, "суглинистая", "средний",24.0,30.0,0.60,0.55));
        plants.add(new Plant("люцерна посевная", "10-06", "10-08", 200.0, 110.0, "чернозём", "южный",25.0,33.0,0.61,0.56));
        plants.add(new Plant("кориандр посевной", "15-06", "15-07", 180.0, 90.0, "суглинистая", "южный",26.0,34.0,0.62,0.57));
        plants.add(new Plant("рапс озимый", "25-04", "15-05", 90.0, 70.0, "суглинистая", "средний",16.0,24.0,0.63,0.58));
        plants.add(new Plant("рапс яровой", "10-06", "30-06", 85.0, 65.0, "суглинистая", "средний",22.0,30.0,0.64,0.59));
        plants.add(new Plant("амарант метельчатый", "15-07", "15-10", 75.0, 45.0, "чернозём", "южный",27.0,35.0,0.65,0.60));
        plants.add(new Plant("боярышник обыкновенный", "15-05", "31-05", 80.0, 60.0, "суглинистая", "средний",18.0,26.0,0.66,0.61));
        plants.add(new Plant("калина обыкновенная", "20-05", "10-06", 45.0, 35.0, "суглинистая", "средний",19.0,27.0,0.67,0.62));
        plants.add(new Plant("рябина черноплодная (арония)", "10-05", "30-05", 60.0, 40.0, "суглинистая", "средний",17.0,25.0,0.68,0.63));
        plants.add(new Plant("липа крупнолистная", "20-07", "05-08", 800.0, 60.0, "чернозём", "средний",30.0,39.0,0.69,0.64));
        plants.add(new Plant("вяз гладкий", "15-04", "30-04", 35.0, 25.0, "суглинистая", "средний",13.0,20.0,0.70,0.65));
    }

    /**
     * Builds a new list on each call in catalogue order. It is empty when nothing is in bloom or
     * addPlant has not run.
     */
    private List<Plant> getCurrentlyFloweringPlants() {
        List<Plant> floweringPlants = new ArrayList<>();
        for (Plant plant : plants) {
            if (plant.isCurrentlyFlowering()) {
                floweringPlants.add(plant);
            }
        }
        return floweringPlants;
    }

    /**
     * The same linear scan as getCurrentlyFloweringPlants, using Plant's seven-day test instead. A
     * plant that passes both tests appears in both views.
     */
    private List<Plant> getWillFlowerInNext7DaysPlants() {
        List<Plant> floweringPlants = new ArrayList<>();
        for (Plant plant : plants) {
            if (plant.willFlowerInNext7Days()) {
                floweringPlants.add(plant);
            }
        }
        return floweringPlants;
    }
}
