/*
 * Describes one column of a database table: its name, its type string, its column position and
 * whether it is a primary key. It is a plain mutable holder filled through setters. Instances
 * order by column index through compareTo, so sorting a list of fields puts them in column order,
 * while equals and hashCode compare all four values.
 */
package com.elvinor.wyscoutsocial.database.schema;

/**
 * A field in a database table.
 */
public class DbField implements Comparable  {

    /**
     * PRIMARY marks a primary-key column and NONE marks a column with no constraint.
     */
    public enum Constraint{
        PRIMARY, NONE
    }

    private String name;
    private String type;
    /**
     * Position of the column in its table, and the only value used for ordering.
     */
    private int columnIndex;

    /**
     * Stays null until setConstraint is called; equals and hashCode treat null as a value of its
     * own.
     */
    private Constraint constraint;


    /**
     * Returns a negative number when this field's column comes first, zero for the same index and
     * a positive number otherwise; for example, indexes 2 and 5 give -3.
     */
    public int compareColumnIndex(DbField otherField){
        return columnIndex - otherField.columnIndex;
    }

    public String getName() {
        return name;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public void setName(String name) {       this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public Constraint getConstraint() {
        return constraint;
    }

    /**
     * Passing anything that is not a DbField throws ClassCastException. Two fields with the same
     * index compare as 0 even when equals finds them different, so a sorted set keeps only one of
     * them.
     */
    @Override
    public int compareTo(Object another) {
        return this.compareColumnIndex((DbField) another);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DbField other = (DbField) obj;
        if (columnIndex != other.columnIndex)
            return false;
        if (constraint != other.constraint)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals checks, so equal fields always get equal
        // hashes; a null field adds 0 before the next multiply by 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + columnIndex;
        result = prime * result + ((constraint == null) ? 0 : constraint.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }



    @Override
    public String toString() {
        return "DBField [name=" + name + ", type=" + type + ", columnIndex=" + columnIndex + ", constraint="
                + constraint + "]";
    }

}
