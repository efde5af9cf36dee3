// Stand-in of the host platform: an entity (or entry) type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
