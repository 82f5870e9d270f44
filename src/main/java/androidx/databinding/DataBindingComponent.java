package androidx.databinding;

/**
 * The data-binding compiler generates this interface into every app that uses data binding (the
 * runtime library only refers to it). The app's binding adapters are all static, so it is empty.
 */
public interface DataBindingComponent {
}
