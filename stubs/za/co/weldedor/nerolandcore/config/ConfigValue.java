// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.config.ConfigValue (not served here): one setting; its default until the config file is read.
package za.co.weldedor.nerolandcore.config;

import java.util.function.Supplier;

public interface ConfigValue<T> extends Supplier<T> {
    @Override
    T get();
}
