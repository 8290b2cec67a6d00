// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager.model.data;

public class ICWeightCenterData {
}
