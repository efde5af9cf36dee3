// Stand-in of the host platform: entry point of algox jobs, which run in this process.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
