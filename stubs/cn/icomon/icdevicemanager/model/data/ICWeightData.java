// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager.model.data;

/** One weighing, as a scale reports it. */
public class ICWeightData {
    public boolean isStabilized;
    public double weight_kg;
    public double time;
    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    public double visceralFat;
    public double musclePercent;
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public double physicalAge;
    public double smPercent;
    public double proteinPercent;
}
