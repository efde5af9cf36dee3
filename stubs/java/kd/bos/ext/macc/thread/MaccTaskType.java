// Stand-in of the host platform: kinds of pooled tasks.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    SCA_CALCHECK
}
