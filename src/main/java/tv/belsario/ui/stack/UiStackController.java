/*
 * Mirrors the card fragments added to the activity's fragment container in an in-memory stack, so
 * the top entry is the card on screen. Pushing adds the fragment in a transaction, hides the
 * previous top's view and then asks the UiStackManager to prune cards marked for dismissal, which
 * calls back into popFragment or removeFragment. Every fragment transaction is gated by
 * canPerformFragmentTransaction and committed allowing state loss, while the stack bookkeeping in
 * pushFragment, popFragment and removeFragment happens regardless of that check.
 */
package tv.belsario.ui.stack;

import android.os.Build;
import android.view.View;

import androidx.annotation.AnimatorRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.Stack;

import tv.belsario.R;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * UI stack of fragments for tracking which screen we are on and performing necessary changes to the
 * fragment.
 */
class UiStackController {

    // Member variables

    private static final String LOG_TAG = UiStackController.class.getSimpleName();

    // We manage UI ourselves by keeping the stack of created the fragments
    // (not the stack of activities)
    private final Stack<Fragment> mFragmentStack = new Stack<>();

    // Public methods

    public int size() {
        return mFragmentStack.size();
    }

    @Nullable
    Fragment peek() {
        // Stack.peek throws EmptyStackException on an empty stack; catching it makes null mean
        // empty.
        try {
            return mFragmentStack.peek();
        } catch (Exception e) {
            return null;
        }
    }

    void pushFragment(FragmentActivity fragmentActivity, Fragment fragment) {
        pushFragment(fragmentActivity, fragment, false);
    }

    void pushFragment(FragmentActivity fragmentActivity, Fragment fragment, boolean resetStack) {
        pushFragment(fragmentActivity, fragment, 0, resetStack);
    }

    void pushFragment(FragmentActivity fragmentActivity, Fragment fragment, @AnimatorRes int enterAnimation, boolean resetStack) {
        if (canPerformFragmentTransaction(fragmentActivity)) {
            @AnimatorRes
            int enterAnim = enterAnimation != 0 ? enterAnimation : R.animator.vzb_slide_in_left;
            FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enterAnim, 0)
                    .add(R.id.vzb_fragment_container, fragment, fragment.getClass().getSimpleName());

            // The removals share the transaction with the add, so the old cards go and the new one
            // arrives in a single commit.
            if (resetStack) {
                for (Fragment dismissedFragment : mFragmentStack) {
                    ft.remove(dismissedFragment);
                }
                // With the stack cleared, the peek below returns null and no view is hidden.
                mFragmentStack.clear();
            }
            ft.commitAllowingStateLoss();
        }

        // Hide the previous top fragment view (so new fragment is visible only).
        changeFragmentViewVisibility(peek(), View.GONE);
        // The fragment joins the stack even when the activity check failed and no transaction ran.
        mFragmentStack.add(fragment);

        // Clean up pending card closures
        UiStackManager stackManager = BelsarioUi.getStackManager();
        // Runs after the push so marked cards are dismissed with the new card already on top;
        // pruning calls dismissCard without clearing, so it pops or removes but never finishes the
        // activity.
        stackManager.pruneCardsMarkedForDismissal();

        logStack(String.format("pushFragment(%s)", fragment.getClass().getSimpleName()));
    }

    void popFragment() {
        // Close fragments
        if (mFragmentStack.size() > 0) {

            // Remove top fragment from the stack and get the one beneath it.
            Fragment topFragment = mFragmentStack.pop();
            // Null when the popped fragment was the last one, in which case nothing is made
            // visible.
            Fragment fragment = peek();

            // Taken from the popped fragment; if it is detached this is null and the check below
            // skips the transaction, though the fragment has already left the stack.
            final FragmentActivity activity = topFragment.getActivity();

            // do not execute transaction when parent activity is being destroyed or has already been destroyed
            if (canPerformFragmentTransaction(activity)) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().remove(topFragment);
                // Restore frame view underneath.
                changeFragmentViewVisibility(fragment, View.VISIBLE);

                transaction.commitAllowingStateLoss();
            }
        }

        logStack("popFragment");
    }

    /**
     * Used to remove a specific fragment from the stack (card dismissal mid-stack)
     */
    void removeFragment(Fragment fragment) {
        // Removes the first matching entry; an absent fragment leaves the stack unchanged, but the
        // remove transaction is still attempted.
        mFragmentStack.remove(fragment);
        final FragmentActivity activity = fragment.getActivity();
        // do not execute transaction when parent activity is being destroyed or has already been destroyed
        if (canPerformFragmentTransaction(activity)) {
            final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }

        // Logged under the dismissCard label, since UiStackManager reaches this through
        // dismissCard.
        logStack(String.format("dismissCard(%s)", fragment.getClass().getSimpleName()));
    }

    void resetStack(FragmentActivity fragmentActivity) {
        if (canPerformFragmentTransaction(fragmentActivity)) {
            FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            for (Iterator<Fragment> iterator = mFragmentStack.iterator(); iterator.hasNext(); ) {
                Fragment fragment = iterator.next();
                // Only fragments attached to the given activity are removed; entries from other
                // activities stay on the stack. If the activity check fails, nothing is removed at
                // all.
                if (fragmentActivity.equals(fragment.getActivity())) {
                    transaction.remove(fragment);
                    // Stack's iterator supports remove, which keeps the loop valid while entries
                    // are dropped.
                    try {
                        // Use iterator to avoid ConcurrentModificationException
                        iterator.remove();
                    } catch (Exception ex) {
                        Logger.w(LOG_TAG, ex.getLocalizedMessage());
                    }
                }
            }
            transaction.commitAllowingStateLoss();
        }

        logStack("Reset stack");
    }

    void clear() {
        mFragmentStack.clear();
    }

    private boolean canPerformFragmentTransaction(FragmentActivity fragmentActivity) {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions check
        // finishing and configuration change alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? null != fragmentActivity && !fragmentActivity.isFinishing() && !fragmentActivity.isDestroyed() && !fragmentActivity.isChangingConfigurations()
                : null != fragmentActivity && !fragmentActivity.isFinishing() && !fragmentActivity.isChangingConfigurations();
    }

    private void changeFragmentViewVisibility(final Fragment fragment, final int visibleState) {
        if (fragment != null) {
            // Before its view is created or after it is destroyed the fragment has no view, so
            // there is nothing to change.
            final View fragmentView = fragment.getView();
            if (fragmentView != null) {
                // The view is read on the calling thread and the setVisibility call goes through
                // AsyncManager.runOnUI rather than being made directly.
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        fragmentView.setVisibility(visibleState);
                    }
                });
            }
        }
    }

    private void logStack(String title) {
        StringBuilder builder = new StringBuilder()
                .append("\n")
                .append("* ----------------------------------------\n")
                .append("* Fragment Stack: " + title + "\n")
                .append("* ----------------------------------------\n");
        if (mFragmentStack.isEmpty()) {
            builder.append("* EMPTY\n");
        }
        // Printed from top to bottom with the stack position as index, 0 being the bottom: a stack
        // of Device then Pairing prints "[1] Pairing" before "[0] Device".
        for (int i = mFragmentStack.size() - 1; i >= 0; i--) {
            Fragment fragment = mFragmentStack.get(i);
            builder.append(String.format("* [%d] %s\n", i,
                    fragment != null ? fragment.getClass().getSimpleName() : "NULL"));
        }
        builder.append("* ----------------------------------------\n");
        Logger.d(LOG_TAG, builder.toString());
    }

}
