/*
 * Tests CWClassifier on small synthetic Weka datasets. The static helpers build sparse rows with a
 * nominal class attribute last, and CWEvaluationTest reuses them. Each test trains a fresh
 * classifier, then checks one of: the per-class scores and predictions, the fraction that testing
 * reports, the model text, that the training set is left unchanged, dense input, the range of the
 * printed variances, or the printed eta sweep.
 */
package plugin.simple.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.SparseInstance;

public class CWClassifierTest {
	// rows of feature values with the class index last
	static Instances data(int nclass, double[]... rows) {
		ArrayList<Attribute> attrs = new ArrayList<>();
		// One numeric attribute per column except the last; rows[0] fixes the width, so at least
		// one row is needed and every row must have that length.
		for(int i = 0; i < rows[0].length - 1; i++) attrs.add(new Attribute("f" + i));
		List<String> names = new ArrayList<>();
		for(int i = 0; i < nclass; i++) names.add("c" + i);
		attrs.add(new Attribute("class", names));
		Instances d = new Instances("d", attrs, rows.length);
		// The class is the last column, e.g. index 3 when there are three features.
		d.setClassIndex(rows[0].length - 1);
		// Every row gets weight 1.0 and is stored sparse, so zero entries are left out.
		for(double[] r : rows) d.add(new SparseInstance(1.0, r));
		return d;
	}

	// n instances per class: class k counts feature k, with a little of the next feature
	static Instances separable(int nclass, int n) {
		double[][] rows = new double[nclass * n][];
		for(int j = 0; j < rows.length; j++) {
			// Example with nclass=2: j=3 gives k=1, row {0.2, 1, class 1}; j=4 gives k=0, row {2,
			// 0, class 0}. The own feature is always 1 to 3 and the neighbour at most 0.2.
			int k = j % nclass;
			rows[j] = new double[nclass + 1];
			rows[j][k] = 1 + j % 3;
			rows[j][(k + 1) % nclass] = 0.2 * (j % 2);
			rows[j][nclass] = k;
		}
		return data(nclass, rows);
	}

	// two classes, four rows: the last is labelled against its feature
	static Instances oneOfFourWrong() {
		// The last row has feature 0 set, like class 0, but is labelled 1.
		return data(2, new double[] {3, 0, 0}, new double[] {0, 3, 1},
			new double[] {0, 2, 1}, new double[] {2, 0, 1});
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts; part
		// is a regex, hence the escaped parentheses below.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void twoClassesUseOneScoreWhoseSignPicksClassOne() throws Exception {
		Instances train = separable(2, 10);
		CWClassifier c = new CWClassifier();
		c.buildClassifier(train);
		for(int j = 0; j < train.numInstances(); j++) {
			double[] s = c.distributionForInstance(train.instance(j));
			assertEquals(1, s.length);
			// A negative score means class 0; zero or positive means class 1.
			assertEquals(train.instance(j).classValue(), s[0] < 0 ? 0.0 : 1.0, 0);
			assertEquals(train.instance(j).classValue(), c.classifyInstance(train.instance(j)), 0);
		}
	}

	@Test
	public void threeClassesPickTheLargestOfThreeScores() throws Exception {
		Instances train = separable(3, 10);
		CWClassifier c = new CWClassifier();
		c.buildClassifier(train);
		for(int j = 0; j < train.numInstances(); j++) {
			double[] s = c.distributionForInstance(train.instance(j));
			assertEquals(3, s.length);
			int best = 0;
			// On a tie the lower index wins.
			for(int i = 1; i < 3; i++) if(s[i] > s[best]) best = i;
			assertEquals(best, c.classifyInstance(train.instance(j)), 0);
			assertEquals(train.instance(j).classValue(), best, 0);
		}
	}

	@Test
	public void testingGivesTheFractionRight() throws Exception {
		CWClassifier c = new CWClassifier();
		c.buildClassifier(separable(2, 10));
		// All six separable rows are right, giving 1.0; three of the four rows in oneOfFourWrong
		// are right, giving 0.75.
		assertEquals(1.0, c.testing(separable(2, 3)), 0);
		assertEquals(0.75, c.testing(oneOfFourWrong()), 0);
	}

	@Test
	public void toStringShowsTheHeaderThenABlockPerClassifier() throws Exception {
		String header = "Confidence-Weighted Linear Classification\nFeature weights and variance\n";
		CWClassifier c = new CWClassifier();
		// Before training, the text is only the header.
		assertEquals(header, c.toString());

		c.buildClassifier(separable(3, 10));
		String model = c.toString();
		assertEquals(0, model.indexOf(header));
		// Three classes give three one-versus-rest blocks, and each block lists every feature
		// once, so each feature name appears three times.
		assertEquals(3, count(model, "Binary Classification for "));
		for(int i = 0; i < 3; i++) {
			assertEquals(1, count(model, "for c" + i + " and all others"));
			assertEquals(3, count(model, "\\(FeatureName\\) f" + i + "\n"));
		}
		assertFalse(model.contains("(FeatureName) class"));

		c = new CWClassifier();
		c.buildClassifier(separable(2, 10));
		model = c.toString();
		// Two classes give a single block that lists both features.
		assertEquals(1, count(model, "Binary Classification for c0 and c1"));
		assertEquals(2, count(model, "\\(FeatureName\\) "));
	}

	@Test
	public void buildClassifierLeavesTheCallersInstancesUnchanged() throws Exception {
		Instances train = separable(3, 10);
		Instances before = new Instances(train);
		new CWClassifier().buildClassifier(train);
		assertEquals(before.numInstances(), train.numInstances());
		for(int j = 0; j < train.numInstances(); j++)
			assertEquals(before.instance(j).toString(), train.instance(j).toString());
	}

	@Test
	public void denseInstancesTrainAndClassify() throws Exception {
		Instances sparse = separable(2, 10);
		// Copies the header only, with no rows.
		Instances train = new Instances(sparse, 0);
		for(int j = 0; j < sparse.numInstances(); j++) train.add(new DenseInstance(sparse.instance(j)));
		// a class 0 row with no feature set, kept out of the dev tenth: it scores 0, so class 1
		train.add(1, new DenseInstance(1.0, new double[] {0, 0, 0}));
		CWClassifier c = new CWClassifier();
		c.buildClassifier(train);
		// There are 21 rows in all and only the added zero row is expected wrong, giving 20/21.
		assertEquals(20.0 / 21, c.testing(train), 0);
	}

	@Test
	public void variancesOnlyShrinkForNegativeFeatureValues() throws Exception {
		Instances train = separable(2, 10);
		// Negates feature 0 in every row; the test then needs every printed sigma to lie in (0,
		// 1].
		for(int j = 0; j < train.numInstances(); j++) train.instance(j).setValue(0, -train.instance(j).value(0));
		CWClassifier c = new CWClassifier();
		c.buildClassifier(train);
		for(String part : c.toString().split("sigma: ")) {
			// The text before the first "sigma: " starts with the header's "C" and holds no value.
			if(part.startsWith("C")) continue;
			double v = Double.parseDouble(part.substring(0, part.indexOf(' ')));
			assertTrue(part, v > 0 && v <= 1);
		}
	}

	@Test
	public void theEtaSweepTriesEightValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out; the finally block restores it even if training throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new CWClassifier().buildClassifier(separable(2, 10));
		} finally {
			System.setOut(out);
		}
		// Each tried eta value is expected to print one line starting "use eta: ".
		assertEquals(8, count(printed.toString(), "\nuse eta: "));
	}
}
