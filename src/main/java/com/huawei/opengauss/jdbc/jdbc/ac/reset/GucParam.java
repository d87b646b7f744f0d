package com.huawei.opengauss.jdbc.jdbc.ac.reset;

import java.util.Objects;

/**
 * GucParam objects are used to save and restore GUC parameters in rebuilding connections
 */
public class GucParam {
    private String name;

    private String setting;

    private String varType;

    /**
     * Any field may be null. equals and hashCode treat null fields as equal only to null.
     */
    public GucParam(String name, String setting, String varType) {
        this.name = name;
        this.setting = setting;
        this.varType = varType;
    }

    /**
     * Returns the name of the guc parameter
     *
     * @return name of the guc parameter
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the guc parameter
     *
     * @param name Name of the guc parameter
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the values of the guc parameter
     *
     * @return values of the guc parameter
     */
    public String getSetting() {
        return setting;
    }

    /**
     * Sets the values of the guc parameter
     *
     * @param setting the guc param setting value
     */
    public void setSetting(String setting) {
        this.setting = setting;
    }

    /**
     * Returns the guc parameter type
     *
     * @return guc parameter type
     */
    public String getVarType() {
        return varType;
    }

    /**
     * Set the guc parameter type
     *
     * @param varType guc parameter type
     */
    public void setVarType(String varType) {
        this.varType = varType;
    }

    /**
     * Gets the command to set Guc for SQL statement execution
     *
     * @return the command to set Guc
     */
    public String convertToSql() {
        // single quotes in the value are doubled so the literal stays intact
        String escapedSetting = setting == null ? null : setting.replace("'", "''");
        // Only the setting is escaped; name goes in as given. For example, name search_path with
        // setting a'b gives set search_path='a''b'. A null setting prints as the text null inside
        // the quotes.
        return String.format("set %s='%s'", name, escapedSetting);
    }

    @Override
    public String toString() {
        return "GucParam{"
                + "name='" + name + '\''
                + ", setting='" + setting + '\''
                + ", varType='" + varType + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GucParam)) {
            return false;
        }
        GucParam gucParam = (GucParam) o;
        // varType takes part in equality, so two params with the same name and setting but
        // different types are distinct, for example in a set.
        return Objects.equals(name, gucParam.name)
                && Objects.equals(setting, gucParam.setting)
                && Objects.equals(varType, gucParam.varType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, setting, varType);
    }
}
