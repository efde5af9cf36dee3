// Stand-in of the host platform: loggers backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return (level, msg, params) -> {
            Object[] args = params == null ? new Object[0] : params;
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(msg);
            for (int at; (at = text.indexOf("{}", from)) >= 0 && used < args.length; from = at + 2) {
                sb.append(text, from, at).append(args[used++]);
            }
            sb.append(text.substring(from));
            Object last = args.length == 0 ? null : args[args.length - 1];
            logger.log(level, sb.toString(), used < args.length && last instanceof Throwable ? (Throwable) last : null);
        };
    }
}
