// Stand-in of the host platform: an algox output that runs its branch and drops the rows.
package kd.bos.algo.output;

public class IgnoreOutput {
}
