/*
 * Implements the swipe persistence operations with Hibernate, working through the session bound to
 * the current context of the injected SessionFactory. Each method calls getCurrentSession, so
 * callers must run where such a session is available, typically inside a transaction. The
 * date-range count and delete use a half-open range: start is inclusive and end is exclusive, so
 * adjacent ranges never overlap.
 */
package com.brirevan.cougar.asca.dao;

import com.brirevan.cougar.asca.model.Swipe;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository(value = "ascaDao")
public class AscaDaoImpl implements AscaDao {
	private SessionFactory sessionFactory;

	@Autowired
	public AscaDaoImpl(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
	public void save(Object object) {
		sessionFactory.getCurrentSession().saveOrUpdate(object);
	}

	@Override
	public List<Swipe> getSwipeList() {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Swipe.class);
		// Newest swipe date first; id breaks ties among equal dates, and only the first 50 rows
		// are returned.
		criteria.addOrder(Order.desc("swipeDate"));
		criteria.addOrder(Order.desc("id"));
		criteria.setMaxResults(50);
		
		@SuppressWarnings("unchecked")
		List<Swipe> list = criteria.list();
		return list;
	}

	@Override
	public boolean isLoaded(Swipe swipe) {
		Query query = sessionFactory.getCurrentSession().getNamedQuery("swipe.withMD5");
		query.setParameter("swipeMD5", swipe.getSwipeMD5());
		
		@SuppressWarnings("unchecked")
		List<Swipe> swipes = query.list();
		// True when the named query returns at least one row for this swipe's MD5 value.
		return CollectionUtils.isNotEmpty(swipes);
	}
	
	@Override
	public void removeOlderSwipes(DateTime cutoff) {
	    Session session = sessionFactory.getCurrentSession();
        String hql = "delete from Swipe where swipeDate < :cutoff";
        // setDate binds only the date part of the cutoff, while the range methods below bind full
        // timestamps with setTimestamp.
        session.createQuery(hql).setDate("cutoff", cutoff.toDate()).executeUpdate();
	}

	@Override
	public long getReadSwipeCount(DateTime start, DateTime end) {
	    Session session = sessionFactory.getCurrentSession();
	    Query query = session.createQuery("select count(*) from Swipe where swipeDate >= :start and swipeDate < :end");
	    query.setTimestamp("start", start.toDate());
	    query.setTimestamp("end", end.toDate());
	    Long count = (Long) query.uniqueResult();
	    // count(*) normally yields a Long; a null result maps to 0.
	    return count == null ? 0 : count.longValue();
	}

	@Override
	public void removeSwipes(DateTime start, DateTime end) {
	    Session session = sessionFactory.getCurrentSession();
        String hql = "delete from Swipe where swipeDate >= :start and swipeDate < :end";
        session.createQuery(hql).setTimestamp("start", start.toDate()).setTimestamp("end", end.toDate()).executeUpdate();
	}
}
