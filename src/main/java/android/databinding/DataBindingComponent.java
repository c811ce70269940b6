package android.databinding;

/**
 * Made by the data-binding compiler: one getter per class holding instance binding adapters. The
 * app's layouts use none, so it has no members.
 */
public interface DataBindingComponent {
}
