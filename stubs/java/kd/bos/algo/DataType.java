// Stand-in of the host platform: column types of a RowMeta.
package kd.bos.algo;

public enum DataType {
    LongType, StringType, IntegerType, BigDecimalType, DateType, BooleanType
}
