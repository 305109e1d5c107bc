/*
 * Tests CWEvaluation with a CWClassifier trained on the separable helper data, checking the
 * predictions that evaluateModel returns and that the matrix and accuracy add up across repeated
 * calls.
 */
package plugin.simple.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.Instances;

public class CWEvaluationTest {
	@Test
	public void evaluateModelReturnsPredictionsAndTheMatrixAccumulates() throws Exception {
		CWClassifier c = new CWClassifier();
		c.buildClassifier(CWClassifierTest.separable(3, 10));
		// the last row is class 1 with the feature of class 0
		Instances test = CWClassifierTest.data(3, new double[] {2, 0, 0, 0}, new double[] {0, 2, 0, 1},
			new double[] {0, 0, 2, 2}, new double[] {2, 0, 0, 1});
		CWEvaluation eval = new CWEvaluation(test);
		// One predicted class per row; the last row is predicted 0.
		assertArrayEquals(new double[] {0, 1, 2, 0}, eval.evaluateModel(c, test), 0);
		eval.evaluateModel(c, test);
		String summary = eval.toSummaryString();
		// After two calls every count doubles. Rows are the actual class and columns the predicted
		// one, so row c1 shows two predicted c0 and two predicted c1; accuracy is 6/8.
		assertTrue(summary, summary.contains("2.0 0.0 0.0 \n2.0 2.0 0.0 \n0.0 0.0 2.0 \n"));
		assertTrue(summary, summary.endsWith("accuracy: 0.75"));
	}

	@Test
	public void pctCorrectIsThePercentageOverAllCalls() throws Exception {
		CWClassifier c = new CWClassifier();
		c.buildClassifier(CWClassifierTest.separable(2, 10));
		// three right of four, then two right of two
		Instances test = CWClassifierTest.oneOfFourWrong();
		CWEvaluation eval = new CWEvaluation(test);
		eval.evaluateModel(c, test);
		eval.evaluateModel(c, CWClassifierTest.separable(2, 1));
		// (3 + 2) right out of (4 + 2) rows, as a percentage, is about 83.33.
		assertEquals(100.0 * 5 / 6, eval.pctCorrect(), 1e-9);
	}
}
