/*
 * Stand-in for the outside GroupLayout builder the dialogs were laid out with; the
 * obfuscated names the dialogs call are kept. Each call is handed on to
 * javax.swing.GroupLayout. The int codes are the old builder's: alignment 1 LEADING,
 * 2 TRAILING, 3 BASELINE, 4 CENTER; gap type 0 RELATED, 1 UNRELATED; axis 1 horizontal,
 * 2 vertical; sizes -1 DEFAULT_SIZE, -2 PREFERRED_SIZE (the same values as GroupLayout's).
 */
package a.a.a;

import java.awt.Component;
import java.awt.Container;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class e extends GroupLayout {

	public e(Container host) {
		super(host);
	}

	public void a(G group) {
		setHorizontalGroup(group.group);
	}

	public void b(G group) {
		setVerticalGroup(group.group);
	}

	public P a(int align) {
		return new P(createParallelGroup(alignment(align)));
	}

	public P a(int align, boolean resizable) {
		return new P(createParallelGroup(alignment(align), resizable));
	}

	public S d() {
		return new S(createSequentialGroup());
	}

	public void a(Component[] components, int axis) {
		linkSize(axis == 2 ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL, components);
	}

	static Alignment alignment(int align) {
		return align == 2 ? Alignment.TRAILING : align == 3 ? Alignment.BASELINE
				: align == 4 ? Alignment.CENTER : Alignment.LEADING;
	}

	static ComponentPlacement placement(int type) {
		return type == 1 ? ComponentPlacement.UNRELATED : ComponentPlacement.RELATED;
	}

	public abstract static class G {
		final Group group;

		G(Group group) {
			this.group = group;
		}
	}

	public static class S extends G {
		final SequentialGroup seq;

		S(SequentialGroup seq) {
			super(seq);
			this.seq = seq;
		}

		public S a(Component c) {
			seq.addComponent(c);
			return this;
		}

		public S a(Component c, int min, int pref, int max) {
			seq.addComponent(c, min, pref, max);
			return this;
		}

		public S a(G g) {
			seq.addGroup(g.group);
			return this;
		}

		public S b(int min, int pref, int max) {
			seq.addGap(min, pref, max);
			return this;
		}

		public S c(int pref, int max) {
			seq.addContainerGap(pref, max);
			return this;
		}

		public S c(int type, int pref, int max) {
			seq.addPreferredGap(placement(type), pref, max);
			return this;
		}

		public S f() {
			seq.addContainerGap();
			return this;
		}

		public S f(int type) {
			seq.addPreferredGap(placement(type));
			return this;
		}
	}

	public static class P extends G {
		final ParallelGroup par;

		P(ParallelGroup par) {
			super(par);
			this.par = par;
		}

		public P a(Component c) {
			par.addComponent(c);
			return this;
		}

		public P a(Component c, int min, int pref, int max) {
			par.addComponent(c, min, pref, max);
			return this;
		}

		public P a(G g) {
			par.addGroup(g.group);
			return this;
		}

		public P a(int align, Component c, int min, int pref, int max) {
			par.addComponent(c, alignment(align), min, pref, max);
			return this;
		}

		public P a(int align, G g) {
			par.addGroup(alignment(align), g.group);
			return this;
		}

		public P b(int min, int pref, int max) {
			par.addGap(min, pref, max);
			return this;
		}
	}
}
