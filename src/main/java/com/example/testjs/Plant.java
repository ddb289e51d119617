/*
 * Models a honey plant's flowering window and its nectar and pollen yield, adjusted by conditions
 * read from MainActivity statics. The temperature is taken once, from recentTemps, at
 * construction; currentSoil, currentRegion and todayTimestamp are read on every call. Start and
 * end dates come in as "dd-MM" and are fixed to the current year as epoch seconds at the start of
 * the day in the system zone. A temperature outside baseTemp–maxTemp scales yields down linearly
 * and shifts the window by days. Soil and region mismatches add further day shifts, and each
 * flowering query recomputes the total shift and compares calendars against todayTimestamp.
 */
package com.example.testjs;

import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

class Plant {
    private final String name;                      // Название растения
    private final long floweringStartTimestamp;     // Начало цветения (Unix)
    private final long floweringEndTimestamp;       // Конец цветения (Unix)
    private final double nectarProductivity;        // Продуктивность нектара
    private final double pollenProductivity;        // Продуктивность пыльцы
    private final String preferredSoil;             // Предпочтительный тип почвы
    private final String suitableRegion;            // Подходящий регион
    /**
     * A value of exactly 0 is treated as "no reading". Both isTemperatureSuitable and
     * calculateTemperatureAdjustment then behave as if the temperature were in range.
     */
    private double currentTemp = 0;                      // Текущая температура
    private final double baseTemp;                              // Базовая температура
    private final double maxTemp;                               // Максимальная температура
    private final double nectarReductionRate;                   // Коэффициент снижения нектара
    private final double pollenReductionRate;                   // Коэффициент снижения пыльцы
    /**
     * The nectar reduction rate as a rounded percentage string, for example 0.05 becomes "5".
     */
    public String reduction = "";

    // Константы для типов почв
    static class SoilType {
        static final String CLAY = "глинистая";
        static final String SANDY = "песчаная";
        static final String CHERNOZEM = "чернозём";
        static final String LOAM = "суглинистая";
    }

    // Константы для регионов
    static class Region {
        static final String NORTH = "северный";
        static final String SOUTH = "южный";
        static final String MIDDLE = "средний";
    }

    public Plant(
            String name, String floweringStartDate, String floweringEndDate,
            double nectarProductivity, double pollenProductivity,
            String preferredSoil, String suitableRegion,
            double baseTemp, double maxTemp,
            double nectarReductionRate, double pollenReductionRate) {

        this.name = name;
        // Конвертируем даты в Unix-время (начало дня, текущий год)
        this.floweringStartTimestamp = convertToUnixTimestamp(floweringStartDate);
        this.floweringEndTimestamp = convertToUnixTimestamp(floweringEndDate);
        this.pollenProductivity = pollenProductivity;

        this.nectarProductivity = nectarProductivity;
        this.preferredSoil = preferredSoil;
        this.suitableRegion = suitableRegion;
        this.baseTemp = baseTemp;
        this.maxTemp = maxTemp;
        // Captured once, so later changes to MainActivity.recentTemps do not affect an existing
        // instance.
        this.currentTemp = MainActivity.recentTemps;
        this.nectarReductionRate = nectarReductionRate;
        this.pollenReductionRate = pollenReductionRate;
        this.reduction = String.valueOf(Math.round(nectarReductionRate * 100));
    }

    // Геттеры
    public String getName() {
        return name;
    }

    public double getNectarProductivity() {
        return nectarProductivity;
    }

    public double getPollenProductivity() {
        return pollenProductivity;
    }

    public String getPreferredSoil() {
        return preferredSoil;
    }

    public String getSuitableRegion() {
        return suitableRegion;
    }

    public boolean isTemperatureSuitable() {
        if(currentTemp==0) {
            return true;
        }
        return currentTemp >= baseTemp  && currentTemp <= maxTemp;
    }


    // Расчёт текущей продуктивности нектара
    public double getAdjustedNectarProduction() {
        if (isTemperatureSuitable()) {
            return nectarProductivity;
        }
        // The deviation is measured from whichever bound is violated. For example, base 10, max 25
        // and current 30 give a deviation of 5.
        double tempDeviation = (currentTemp < baseTemp)
                ? baseTemp - currentTemp     // недобор
                : currentTemp - maxTemp;   // перебор
        // For example, nectar 10, rate 0.1 and deviation 5 give a factor of 0.5 and a result of
        // 5.0. With a positive rate, the cap at 1 stops large deviations from going below 0.
        double reductionFactor = Math.min(nectarReductionRate * tempDeviation, 1.0);
        // Rounds to two decimals: multiply by 100, round, then divide by 100.0.
        return Math.round(nectarProductivity * (1 - reductionFactor) * 100) / 100.0;
    }

    public int getFloweringDuration() {
        long floweringDurationSec = floweringEndTimestamp - floweringStartTimestamp;
        // Divides by 86400 seconds per day and truncates toward zero. toIntExact throws
        // ArithmeticException if the day count does not fit in an int.
        return Math.toIntExact(floweringDurationSec / 86400);
    }

    public int getFloweringStart() {
        // Positive before flowering starts and negative after. Partial days are truncated toward
        // zero.
        long floweringBeforeStartSec = floweringStartTimestamp - MainActivity.todayTimestamp;
        return Math.toIntExact(floweringBeforeStartSec / 86400);
    }

    public double getAdjustedPollenProduction() {
        if (isTemperatureSuitable()) {
            return pollenProductivity;
        }
        double tempDeviation = (currentTemp < baseTemp)
                ? baseTemp - currentTemp     // недобор
                : currentTemp - maxTemp;     // перебор
        double reductionFactor = Math.min(pollenReductionRate * tempDeviation, 1.0);
        Log.d("Plant", "Pollen:" + pollenProductivity + " temp:" + currentTemp + " minT:" + baseTemp + " maxT:" + maxTemp + " dev:" + tempDeviation + " redF:" + reductionFactor);

        // Same two-decimal rounding and capped linear reduction as the nectar calculation, but
        // using the pollen rate.
        return (double) Math.round(pollenProductivity * (1 - reductionFactor) * 100) / 100;
    }

    // Метод для получения оптимального температурного диапазона
    public String getTemperatureRange() {
        // For example, 10 and 25 give "10.0–25.0 °C". The decimal separator follows the default
        // locale.
        return String.format("%.1f–%.1f °C", baseTemp, maxTemp);
    }

    // Общий расчёт смещения
    public int calculateTotalAdjustment() {
        // Sum of the day shifts. For example, 2 °C above max gives +1, sandy preferred on clay
        // gives -3, and southern suited on middle gives -1, for a total of -3.
        return calculateTemperatureAdjustment()
                + calculateSoilAdjustment()
                + calculateRegionAdjustment();
    }

    // ===== ВНУТРЕННИЕ МЕТОДЫ РАСЧЁТА =====

    private int calculateTemperatureAdjustment() {
        // Температура между Tmin и Tmax → смещение 0
        if ((currentTemp >= baseTemp && currentTemp <= maxTemp) || currentTemp == 0) return 0;

        // Ниже Tmin → уменьшение на 0.5 дня за 1°C ниже минимума
        if (currentTemp < baseTemp) {
            double deficit = baseTemp - currentTemp;
            // Half a day per degree, rounded up. For example, 3 °C below base gives 1.5, rounded
            // up to 2, so the result is -2 and the window moves earlier.
            return -(int) Math.ceil(deficit * 0.5);
        }

        // Выше Tmax → увеличение на 0.5 дня за 1°C выше максимума
        double excess = currentTemp - maxTemp;
        // For example, 1 °C above max gives 0.5, rounded up to 1, so the window moves one day
        // later.
        return (int) Math.ceil(excess * 0.5);
    }

    private int calculateSoilAdjustment() {
        // Если текущая почва не задана или совпадает с предпочтительной — нет смещения
        if (MainActivity.currentSoil == null) return 0;
        if (MainActivity.currentSoil.equals(preferredSoil)) return 0;

        // Chernozem preferred on loam gives 0. Chernozem on any other soil, and loam preferred on
        // anything else, fall through to -2. An unlisted preferred soil gives -1.
        switch (preferredSoil) {
            case Plant.SoilType.CLAY: // глинистая
                if (MainActivity.currentSoil.equals(Plant.SoilType.LOAM)) return -1;
                return -4;
            case Plant.SoilType.SANDY: // песчаная
                if (MainActivity.currentSoil.equals(Plant.SoilType.LOAM)) return -1;
                return -3;
            case Plant.SoilType.CHERNOZEM: // чернозём
                if (MainActivity.currentSoil.equals(Plant.SoilType.LOAM)) return 0;
                break;
            case Plant.SoilType.LOAM: // суглинистая
                break;
            default: return -1;
        }
        return -2;
    }

    /**
     * Input must be "dd-MM", for example "15-05". It is parsed as that day in the current year;
     * any other form throws DateTimeParseException.
     */
    public static long convertToUnixTimestamp(String dateWithoutYear) {
        // Получаем текущий год
        int currentYear = LocalDate.now().getYear();

        // Парсим дату (формат "day-month")
        LocalDate date = LocalDate.parse(
                dateWithoutYear + "-" + currentYear,
                DateTimeFormatter.ofPattern("dd-MM-yyyy"));

        // Преобразуем в Unix-время (в секундах)
        return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private int calculateRegionAdjustment() {
        // Если регион пользователя не задан или совпадает с подходящим — нет смещения
        if (MainActivity.currentRegion == null) return 0;
        if (MainActivity.currentRegion.equals(suitableRegion)) return 0;

        // Northern suited gives -2 on middle and -5 elsewhere. Southern gives -1 on middle and -4
        // elsewhere. Middle gives +1 on northern and -2 on southern. An unlisted suitable region
        // gives -1.
        switch (suitableRegion) {
            case Plant.Region.NORTH: // северный
                if (MainActivity.currentRegion.equals(Plant.Region.MIDDLE)) return -2;
                return -5;
            case Plant.Region.SOUTH: // южный
                if (MainActivity.currentRegion.equals(Plant.Region.MIDDLE)) return -1;
                return -4;
            case Plant.Region.MIDDLE: // средний
                if (MainActivity.currentRegion.equals(Plant.Region.NORTH)) return 1;
                return -2;
            default: return -1;
        }
    }

    /**
     * Timestamps are held in seconds, so they are scaled to milliseconds. The calendar uses the
     * default time zone.
     */
    private Calendar timestampToCalendar(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        return calendar;
    }

    private void addDays(Calendar calendar, int days) {
        calendar.add(Calendar.DATE, days);
    }

    public boolean isCurrentlyFlowering() {
        // 1. Сдвигаем дату периода цветения
        int adjDays = calculateTotalAdjustment();
        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjDays);
        Calendar adjustedEnd = timestampToCalendar(floweringEndTimestamp);
        // Both bounds are inclusive: today equal to the shifted start or end counts as flowering.
        addDays(adjustedEnd, adjDays);

        // 2. Сравниваем даты с учётом смещения
        return !today.before(adjustedStart) && !today.after(adjustedEnd);
    }

    public boolean willFlowerInNext7Days() {
        int adjDays = calculateTotalAdjustment();
        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjDays);

        Calendar sevenDaysLater = (Calendar) today.clone();
        addDays(sevenDaysLater, 7);

        // Both comparisons are strict, so a start equal to today, or exactly seven days later,
        // returns false.
        return adjustedStart.after(today) && adjustedStart.before(sevenDaysLater);
    }

    public int daysUntilEndOfFlowering() {
        // Returns 0 both before flowering and after it has ended.
        if (!isCurrentlyFlowering()) return 0;

        int adjDays = calculateTotalAdjustment();
        Calendar adjustedEnd = timestampToCalendar(floweringEndTimestamp);
        addDays(adjustedEnd, adjDays);
        long todayMillis = timestampToCalendar(MainActivity.todayTimestamp).getTimeInMillis();

        // The +1 counts the end day itself, so an end equal to today gives 1. Whole days come from
        // millisecond division, which truncates.
        return (int) ((adjustedEnd.getTimeInMillis() - todayMillis) / (1000 * 60 * 60 * 24)) + 1;
    }

    public int daysUntilFlowering() {
        int adjDays = calculateTotalAdjustment();
        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjDays);

        // Returns -1 once the shifted start has passed. A start equal to today gives 0.
        if (today.after(adjustedStart)) return -1;

        long diff = adjustedStart.getTimeInMillis() - today.getTimeInMillis();
        return (int) Math.max(diff / (1000 * 60 * 60 * 24), 0);
    }
}
