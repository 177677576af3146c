/*
 * Restricts Java deserialization to an allow-list of class names. resolveClass consults
 * isAllowedClass before letting ObjectInputStream load any class named in the stream, so an
 * unlisted class stops readObject with an InvalidClassException. A name is accepted when it
 * matches allowedPattern as a whole, or when a prefix ending just before a dot or dollar sign
 * matches it.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/*
 * ObjectInputStream that only resolves classes whose names match the allowed pattern.
 */
class CrmZiaObjectDeserializer extends ObjectInputStream {

    private static final Logger LOGGER = Logger.getLogger(CrmZiaObjectDeserializer.class.getName());

	public CrmZiaObjectDeserializer(InputStream in) throws IOException {
		super(in);
	}

    public static String allowedPattern = "((\\[)*(L){0,1}(scala.Byte|scala.Short|scala.Int|scala.Int|scala.Long|scala.Float|scala.Double|scala.Char|scala.collection.mutable.ArrayBuffer|scala.collection.mutable.HashMap|scala.collection.mutable.HashSet|scala.collection.mutable.LinkedList|scala.collection.mutable.LinkedHashMap|scala.collection.mutable.LinkedHashSet|scala.collection.mutable.ListBuffer|scala.collection.mutable.ListMap|scala.collection.immutable.Map|scala.collection.immutable.HashMap|scala.collection.immutable.HashSet|scala.collection.mutable.Map|java.lang.String|java.lang.Integer|java.lang.Object|java.lang.Number|java.lang.Long|java.lang.Double|java.lang.Float|java.lang.Boolean|java.lang.Byte|java.lang.Short|java.util.Date|java.util.List|java.util.Map|java.util.ArrayList|java.util.HashMap|java.util.Hashtable|java.util.LinkedList|java.util.Properties|java.sql.Timestamp|org.json.JSONObject|org.json.JSONArray|org.joda.time.DateTime|org.joda.time.Period|com.google.gson.Gson|com.google.gson.JsonObject|com.google.gson.JsonArray|play.api.libs.json.Json|play.api.libs.json.JsObject|play.api.libs.json.JsValue|play.api.libs.json.JsArray|play.api.libs.json.JsNumber|play.api.libs.json.JsString|play.api.libs.json.JsPath|play.api.libs.json.JsError|play.api.libs.json.JsSuccess|com.adventnet.persistence.DataObject|com.adventnet.persistence.WritableDataObject|com.adventnet.crm.queue.util.CrmQueueData|org.apache.spark.ml.Model|org.apache.spark.ml.feature.BucketedRandomProjectionLSHModel|org.apache.spark.ml.Transformer|org.apache.spark.ml.param.ParamMap|org.apache.spark.ml.param.Param|org.apache.spark.ml.linalg.Vector|org.apache.spark.ml.PipelineModel|org.apache.spark.util.collection.OpenHashMap|scala.reflect.AnyValManifest|java.util.List|java.util.Arrays$ArrayList|java.util.ArrayList|java.util.Arrays.ArrayList|com.zoho.crm.recommendation.core.algorithm.model.ItemsetResult|java.io.EOFException|java.lang.Enum|hex.genmodel.MojoModel|hex.genmodel.GenModel|hex.genmodel.algos.gbm.GbmMojoModel|ml.pojo.prediction.deal.LeadPredictionModel|com.zoho.crm.di.core.scheduler.CrmFeatureScheduler.CreatedDetails|org.apache.spark.ml.PredictionModel|org.apache.spark.sql.types.Metadata|org.apache.spark.ml.Estimator|org.apache.spark.ml.Predictor|org.apache.spark.ml.param.Param|org.apache.spark.ml.param.ParamMap|org.apache.spark.ml.Transformer|org.apache.spark.ml.param.shared.HasThresholds|com.zoho.crm.actions.TriggerURLObj|org.apache.spark.ml.PredictionModel|org.apache.spark.ml.classification.OneVsRestModel|org.apache.spark.ml.Model|org.apache.spark.ml.classification.OneVsRestModel|org.apache.spark.ml.classification.NaiveBayesModel|com.zoho.crm.feature.timeseries.api.TimeSeriesRequestFormat.SeriesConfig|org.apache.spark.ml.feature.VectorAssembler|org.apache.spark.ml.feature.StringIndexerModel|org.apache.spark.ml.classification.RandomForestClassificationModel|org.apache.spark.ml.tree|org.apache.spark.ml.param|com.zoho.crm.feature.timeseries.api.TimeSeriesResponse.TimeSeriesApiResponse|Z|B|C|D|F|I|J|S)(\\;){0,1})";
	
	/**
	 * Called for each class descriptor in the stream, including field and superclass types, so
	 * every class in the object graph must pass the check.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass streamedClass) throws InvalidClassException {
		String receivedClassName = streamedClass.getName();
		if (isAllowedClass(receivedClassName)) {
			try {
				return super.resolveClass(streamedClass);
			} catch(IOException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				return null;
			}
		}
		throw new InvalidClassException("Deserialization not allowed for this class "+receivedClassName);
	}

	private static boolean isAllowedClass(String className) {
		// The pattern is compiled on every call, once per resolved class.
		Pattern pattern = Pattern.compile(allowedPattern);
		if (pattern.matcher(className).matches()) {
			return true;
		}
		// Tries each prefix that stops before a dot or dollar sign. java.util.HashMap$Node passes
		// through java.util.HashMap, and org.apache.spark.ml.tree.Node passes through
		// org.apache.spark.ml.tree. java.lang.StringBuilder fails, because neither java nor
		// java.lang matches.
		for (int i = 1; i < className.length(); i++) {
			char c = className.charAt(i);
			if ((c == '.' || c == '$') && pattern.matcher(className.substring(0, i)).matches()) {
				return true;
			}
		}
		return false;
	}

}
