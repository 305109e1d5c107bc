package plugin.simple.learning;

import weka.core.Instances;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Trains on the first ARFF file named, prints the model, and evaluates it on the second.
 */
public class CWExample {
	public static void main(String[] args) throws Exception {
		// the last attribute is the class
		Instances train = DataSource.read(args[0]);
		train.setClassIndex(train.numAttributes() - 1);
		Instances test = DataSource.read(args[1]);
		test.setClassIndex(test.numAttributes() - 1);

		CWClassifier c = new CWClassifier();
		c.buildClassifier(train);
		System.out.println(c.toString());

		CWEvaluation eval = new CWEvaluation(test);
		eval.evaluateModel(c, test);
		System.out.println(eval.toSummaryString());
		System.out.println("pctCorrect: " + eval.pctCorrect());
	}
}
