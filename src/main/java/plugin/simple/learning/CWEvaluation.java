/*
 * Builds a confusion matrix from CWClassifier predictions on test sets and reports accuracy from
 * it. Counts accumulate across evaluateModel calls, and toSummaryString and pctCorrect read the
 * totals.
 */
package plugin.simple.learning;

import weka.core.Attribute;
import weka.core.Instances;

public class CWEvaluation {
	private Instances data;
	/**
	 * Square, one row and column per class value: rows are actual classes, columns predicted ones.
	 */
	private double[][] confuseMatrix;
	private double total;

	public CWEvaluation(Instances data) {
		this.data = data;
		Attribute annot = data.attribute(data.classIndex());
		confuseMatrix = new double[annot.numValues()][];
		for(int i = 0; i < annot.numValues(); i++) {
			confuseMatrix[i] = new double[annot.numValues()];
		}
		total = 0;
	}

	// general function
	public String toSummaryString() {
		if(confuseMatrix == null) return "";
		StringBuilder ans = new StringBuilder();
		ans.append("Confuse Matrix:\n");
		double acc = 0;
		for(int i = 0; i < confuseMatrix.length; i++) {
			for(int j = 0; j < confuseMatrix[i].length; j++)
				ans.append(confuseMatrix[i][j] + " ");
			ans.append("\n");
			acc += confuseMatrix[i][i];
		}
		ans.append("-----------------\n");
		// The diagonal over all counted instances, which is NaN if evaluateModel has not counted
		// any.
		ans.append("accuracy: " + acc / total);
		return ans.toString();
	}

	public double[] evaluateModel(CWClassifier c, Instances test) {
		double acc = 0, sum = 0;
		double[] res = new double[test.numInstances()];
		for(int i = 0; i < test.numInstances(); i++) {
			res[i] = c.classifyInstance(test.instance(i));
			// Predicted and actual values are cast to int and used as matrix indices.
			int p = (int)res[i];
			int r = (int)test.instance(i).classValue();
			confuseMatrix[r][p]++;
			sum++;
			total++;
			if(p == r) acc++;
		}

		// Prints the accuracy of this call only, while the matrix and total keep counts from
		// earlier calls.
		System.out.println("accuracy: "+acc/sum);
		return res;
	}

	/**
	 * Returns the percentage of correct predictions across all calls, NaN before any.
	 */
	public double pctCorrect() {
		if(confuseMatrix == null) return 0;
		double acc = 0;
		for(int i = 0; i < confuseMatrix.length; i++) {
			acc += confuseMatrix[i][i];
		}
		return 100 * acc / total;
	}

	
}
