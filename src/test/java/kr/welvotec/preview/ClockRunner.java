package kr.welvotec.preview;

import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowSystem;

/**
 * Robolectric moves System.currentTimeMillis to its own clock in instrumented packages, but the
 * JDK's Calendar.getInstance still reads the machine's clock. This runner sets each Calendar that
 * the app's code asks for to Robolectric's clock too, as a device has only one clock.
 */
public class ClockRunner extends RobolectricTestRunner {
  public ClockRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected Collection<Interceptor> findInterceptors() {
    List<Interceptor> all = new ArrayList<>(super.findInterceptors());
    all.add(new CalendarInterceptor());
    return all;
  }

  public static Calendar now(Calendar calendar) {
    calendar.setTimeInMillis(ShadowSystem.currentTimeMillis());
    return calendar;
  }

  public static final class CalendarInterceptor extends Interceptor {
    public CalendarInterceptor() {
      super(new MethodRef(Calendar.class, "getInstance"));
    }

    @Override
    public org.robolectric.util.Function<Object, Object> handle(
        org.robolectric.internal.bytecode.MethodSignature signature) {
      return (theClass, value, params) -> now(Calendar.getInstance((TimeZone) params[0]));
    }

    @Override
    public MethodHandle getMethodHandle(String methodName, MethodType type)
        throws NoSuchMethodException, IllegalAccessException {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      return MethodHandles.filterReturnValue(lookup.findStatic(Calendar.class, methodName, type),
          lookup.findStatic(ClockRunner.class, "now", methodType(Calendar.class, Calendar.class)));
    }
  }
}
